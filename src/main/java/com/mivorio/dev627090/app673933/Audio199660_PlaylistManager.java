/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every step records a PlaylistStatus through setStatus,
 * which keeps it in a field and also commits it to shared preferences, so the static helpers such
 * as readStatus and isLoading can query progress from other components. onStartCommand runs on the
 * main thread before an intent is queued, so a CANCEL request can set the cancelled flag and
 * cancel the active loader or expander while a job is still running. The static currentPlaylist is
 * set by a successful load or expand, and expand and save read it.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199660_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader playlistLoader;
	volatile private Playlist.PlaylistExpander playlistExpander;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a load or expand
	 * succeeds.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist aPlaylist) { currentPlaylist = aPlaylist; }
	
	/**
	 * Returns null unless the load finished without cancel or failure and is not older than
	 * aMaxAge. A cancel without an exception leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		
		long age = 0L;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, aFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					age = now - playlistLoader.timestamp;
					// A max age of zero or less turns the age check off. A negative age, meaning a
					// timestamp in the future, counts as stale. For example, with the default
					// 86,400,000 ms and a timestamp two hours old, age is 7,200,000, so the result
					// is FRESH.
					if (aMaxAge <= 0L || (!(age < 0L) && !(age > aMaxAge))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);	
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass.
				// This keeps NOT_FOUND separate from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist aPlaylist, String aFileName) {
		Playlist playlist = aPlaylist;
		String fileName = aFileName;
		// A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an
		// error broadcast that has no playlist id.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// SAVING is stored before the write, so isSaving reports true while the save runs.
		// onDestroy also leaves the loader alone while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(broadcastIntent);
			// This return skips the failure steps below, which run only after an IOException.
			return;
		} catch(IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		// commit writes synchronously, so a readStatus call made right after this one sees the new
		// value.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", aStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Call this after setStatus: the STATUS extra carries the current status name, which tells
	 * receivers what kind of failure happened.
	 */
	private void broadcastError(String aFileName, String aPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
		if (aFileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", aFileName);
		}
		if (aPlaylistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from name()
	 * in setStatus, so valueOf gets a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		// EXPANDING counts as busy for both loading and saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public Audio199660_PlaylistManager() {
		super("Audio199660_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL intent is handled here, before it is queued, so it reaches a job that is
		// already running. The intent is still passed to super, and onHandleIntent then ignores
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the request is checked, so even a bad request replaces
				// the previous status.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				// The default max age is 24*60*60*1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);
				
				// Cancel just before wrapping up process if it was.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// CANCELLED_LOADING overwrites any FRESH status that loadPlaylist set, and the
					// loaded playlist is discarded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// For a null result, STATUS explains the reason: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expanding always starts from the current playlist. If there is none, the request
				// ends in ERROR_EXPANDING further down.
				playlist = currentPlaylist;

				String playlistId = null;
			    if (playlist != null) {			    	
			    	playlistId = playlist.id;
					// Callers must supply all four string-array resource ids, because each one is
					// passed straight to getStringArray.
					int filesId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the file name is
					// not empty. A null file name passes this check and is then rejected by
					// savePlaylist with ERROR_SAVING.
					boolean save = !("".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
						    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						    if (playlistExpander != null) {
						    	String[] files = res.getStringArray(filesId);
						    	String[] titles = res.getStringArray(titlesId);
						    	String[] descriptions = res.getStringArray(descriptionsId);
						    	String[] trackTypes = res.getStringArray(trackTypesId);

						    	// These values are copied from the current playlist so that the
						    	// built playlist keeps them.
						    	playlistExpander.rootUrl = playlist.rootUrl;
						    	playlistExpander.outputPath = playlist.outputPath;
						    	playlistExpander.outputFileName = playlist.outputFileName;
						    	playlistExpander.changed = playlist.changed;
						    	// The four arrays are passed to expand together. playlistId still
						    	// holds the original id, which later error broadcasts use.
						    	playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						    } else {
						    	playlist = null;
						    }
						} else {
							playlist = null;
						}
					}		    	

					// A cancel that arrives through onStartCommand during expand is checked before
					// success is reported.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {						
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand captures the cancel intent before doing any work.
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress and the loader is
		// pending or running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}	
}
