/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * queued intent at a time on the IntentService worker thread, and reports each outcome as a
 * broadcast. Every step records a PlaylistStatus both in a volatile field and in no-backup shared
 * preferences, so other components can poll it through readStatus and the is... helpers. The
 * latest loaded or expanded playlist lives in a static field that callers read with
 * getCurrentPlaylist. ACTION_CANCEL is caught in onStartCommand on the main thread, where it flags
 * the running loader or expander, instead of waiting in the worker queue.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199656_PlaylistManager extends IntentService {

	/*package*/ static final String PREFS_NO_BACKUP_NAME = "com.mivorio.dev627090.app673933.Audio199656.PlaylistManager";
	
	/**
	 * Holds the status as its enum name, which readStatus turns back with valueOf.
	 */
	private static final String PREF_STATUS_KEY = "STATUS";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.action.";

	// Actions
	/*package*/ static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/*package*/ static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/*package*/ static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/*package*/ static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extra keys used in intents sent to and from this service
	/*package*/ static final String EXTRA_PREFIX = "com.mivorio.dev627090.app673933.PlaylistManager.extra.";

	// Extras for ACTION_LOAD
	/*package*/ static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/*package*/ static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Extras for ACTION_EXPAND
	/*package*/ static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/*package*/ static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX 
		+ "SAVE_AFTER_EXPANDING";
	
	// Extras sent in broadcasts
	/*package*/ static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/*package*/ static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Broadcast actions
	/*package*/ static final String BROADCAST_PREFIX = "com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.";
	/*package*/ static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/*package*/ static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/*package*/ static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static so the result outlives this service instance; the worker thread writes it and other
	 * components read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The same field holds the loader for both loading and saving, which is why onDestroy checks
	 * for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*package*/ static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returns UNKNOWN when nothing has been stored yet; valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			ctx.getSharedPreferences(PREFS_NO_BACKUP_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(prefs.getString(
        		PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
        
        return status;
	}
	
	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// Reads the persisted status, so the answer reflects the last setStatus even when no
		// service instance is alive.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastError(String filename, String playListId) {
		Intent j = new Intent();
		j.setAction(BROADCAST_ERROR);
		j.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status so receivers can tell which failure happened; filename and
		// playlist id are added only when non-null.
		j.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			j.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			j.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}

		sendBroadcast(j);
		
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NO_BACKUP_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
            	// commit writes synchronously, so the new status is stored before any broadcast
            	// that follows it.
            	editor.putString(PREF_STATUS_KEY, status.name());
            	editor.commit();
        	}
		}
	}
	
	public Audio199656_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Audio199656_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any unfinished work, but let a save in progress complete.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because intents for onHandleIntent wait behind the running job; the intent
		// is still passed to super, so it later reaches the empty ACTION_CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			// Load a playlist from a file.
			// EXTRA_FILENAME is the name of the file.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
				Playlist thePlaylist = null;
				if (filename != null && !"".equals(filename)) {
					thePlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (thePlaylist != null) {
						final Playlist savedPlaylist = thePlaylist;
						if (savedPlaylist != null) {
							Intent j = new Intent();
							j.setAction(BROADCAST_PLAYLIST_LOADED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(thePlaylist);
							j.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(j);
						}
					} else {
						// A null playlist carries the status loadPlaylist left: for example, a
						// two-day-old file with the one-day default gives STALE, a missing file
						// NOT_FOUND.
						Intent j = new Intent();
						j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						j.addCategory(Intent.CATEGORY_DEFAULT);
						j.putExtra(EXTRA_STATUS, status.name());
						j.putExtra(EXTRA_FILENAME, filename);
				        sendBroadcast(j);
					}
				} else {
					// A null or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist currently held; with none, ERROR_EXPANDING is
				// broadcast without an id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					Playlist expandedPlaylist = null;
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one passes this test and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {

								String[] filenames =
									res.getStringArray(filesArrayId);
								String[] titles =
									res.getStringArray(titlesArrayId);
								String[] descriptions =
									res.getStringArray(descriptionsArrayId);
								String[] trackTypes =
									res.getStringArray(typesArrayId);
								// Carries the old playlist's metadata over, since only the tracks
								// come from the resource arrays.
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								Playlist.PlaylistExpander x = expander.expand(filenames, titles,
									descriptions, trackTypes);
								expandedPlaylist = x.build();
								
							}
						}
					}
					// Checked first so an expansion cancelled midway is not reported as a success.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Playlist savedExpandedPlaylist = expandedPlaylist;
						if (savedExpandedPlaylist != null) {
							Intent j = new Intent();
							j.setAction(BROADCAST_PLAYLIST_EXPANDED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when expansion produced a
							// result.
							setCurrentPlaylist(expandedPlaylist);
							j.putExtra(EXTRA_PLAYLIST_ID, savedExpandedPlaylist.id);
					        sendBroadcast(j);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, outputFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newestPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started, not
				// from when reading ended.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled()
					|| loader.isFailed())) {
					final long fileTime = loader.timestamp;
					final long age = now - fileTime;
					// Example: max age 86,400,000 and a timestamp 3,600,000 ms before now gives
					// age 3,600,000, which is FRESH; a timestamp after now gives a negative age
					// and STALE.
					if (maxAgeMilliSecs <= 0 ||
						(age >= 0 && age <= maxAgeMilliSecs)) {
						newestPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newestPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
			&& filename != null
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader and stores it in the shared field; the SAVING
			// status set just before keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent j = new Intent();
				j.setAction(BROADCAST_PLAYLIST_SAVED);
				j.addCategory(Intent.CATEGORY_DEFAULT);
				j.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(j);
				// Returns early on success; null or empty arguments and IOException all fall
				// through to ERROR_SAVING below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
}
