/*
 * Loads, expands and saves one playlist shared through a static field, and reports each outcome by
 * broadcast. LOAD, EXPAND and SAVE intents run one at a time on the IntentService worker thread. A
 * CANCEL intent is caught first in onStartCommand on the main thread, so it can stop the loader or
 * expander that the worker is still using. Each status change goes to a volatile field and to
 * private SharedPreferences, so other components can poll it through getStatus and the is*
 * helpers. EXPAND reads the playlist that LOAD stored and can go on to save the result.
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

public class Audio199655_PlaylistManager extends IntentService {
	
    /**
     * Static, so it outlives each service instance. Only a fresh LOAD or a successful EXPAND sets
     * it here, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    public Audio199655_PlaylistManager() {
    	super("Audio199655_PlaylistManager");
    }

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand, on the main thread, can cancel the instance the worker is
	 * running right now.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it, so later intents
	 * handled by the same instance still see it as true.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the saved copy is
     * within maxAgeMillisecs. Otherwise it returns null with status STALE, ERROR_LOADING or
     * NOT_FOUND, or with the status unchanged on cancel. A maxAgeMillisecs of zero or less turns
     * off the age check. Example: with a one-day limit and a copy saved 25 hours ago, age
     * 90,000,000 is more than 86,400,000, so STALE; a timestamp in the future also gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				// Taken before the load, so the time spent loading doesn't count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				long savedTimeMillis = loader.timestamp;
				// A cancelled load sets no status here and returns null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - savedTimeMillis;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * plus an error broadcast. A successful save broadcasts PLAYLIST_SAVED and returns before that
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			        Intent intent = new Intent();
			        intent.setAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(intent);
			        return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
        	intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

	/**
	 * commit() writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager", MODE_PRIVATE);
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
	            editor.commit();
	        }
	    }
	}

	/**
	 * Static so callers outside the service can read the last stored status; it stays UNKNOWN if
	 * nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager", MODE_PRIVATE);
	    if (settings != null && settings.contains("STATUS")) {
	    	result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
		        // The age limit defaults to one day when the extra is missing.
		        long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Catches both a CANCEL that set the flag and a loader whose state was set to
					// cancelled mid-load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
						        Intent i = new Intent();
						        i.setAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        i.addCategory(Intent.CATEGORY_DEFAULT);
						        // Only a fresh load replaces the shared playlist; a stale or
						        // failed load keeps the earlier one. It is set before the
						        // broadcast, so receivers see it.
						        currentPlaylist = playlist;
						        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
						        sendBroadcast(i);
							}
						} else {
					        Intent i = new Intent();
					        i.setAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status extra lets receivers tell STALE, NOT_FOUND and
					        // ERROR_LOADING apart.
					        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
					        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the shared playlist; if there isn't one, this ends in ERROR_EXPANDING
				// with no id.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
			        int filesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
			        int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
			        int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			        int typesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			        String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
			        // False when the filename is empty or the flag is missing. A null filename
			        // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
			        boolean saveAfterExpanding = !"".equals(filename) 
					        && intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
				            Resources res = getResources();
				            if (res != null) {
				            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				            	if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									// Copies the source playlist's metadata so the expanded
									// playlist keeps it.
									expander.author = playlist.author;
									expander.link = playlist.link;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									newPlaylist = expander.expand(files, titles, descriptions, types).build();
				            	}
				            }
						}
					}
					// A cancel during expand wins over any result, and the shared playlist is left
					// as it was.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
					        Intent i = new Intent();
					        i.setAction("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // Swapped before the broadcast so a receiver calling
					        // getCurrentPlaylist gets the expanded playlist.
					        currentPlaylist = newPlaylist;
							i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					        sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is now; if it is null, the result is
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
			    String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
			    savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199655.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; a loader that is pending or running is
		// cancelled, as is any expander that is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
