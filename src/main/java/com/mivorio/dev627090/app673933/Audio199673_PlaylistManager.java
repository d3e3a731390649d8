/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, reporting each outcome
 * by broadcast and recording progress as a PlaylistStatus. Loading and saving go through a
 * Playlist.PlaylistLoader. Expansion goes through a Playlist.PlaylistExpander fed from
 * string-array resources. The loaded or expanded playlist is kept in a static field that other
 * code reads and may replace. Status is written both to a volatile field and to private shared
 * preferences, so the static query helpers can read it from any ContextWrapper without binding to
 * the service. Cancel requests are acted on in onStartCommand before they are queued, so they can
 * reach work already running on the worker thread.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199673_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last recorded status under the key STATUS; setStatus writes
	 * it and getStatus reads it.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Only a cancel request sets this, and nothing resets it. Later load and expand requests
	 * handled by the same instance therefore also report cancellation; a new instance starts
	 * false.
	 */
	private volatile boolean cancelled;
	/**
	 * These are volatile because the main thread (onStartCommand, onDestroy) cancels these objects
	 * while the worker thread is using them. Each load or save replaces loader, and each expansion
	 * replaces expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last value passed to setStatus. It supplies the status extra in
	 * broadcasts and the SAVING check in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This field is static, so it is shared across service instances. Load and expand store their
	 * results here, save reads it, and other code can replace it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio199673_PlaylistManager() {
		super("Audio199673_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/***
	 * Check the status of the currently running PlaylistManager service.
	 * 
	 * @return <code>true</code> if PlaylistManager is expanding playlist items, <code>false</code>
	 * otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/***
	 * Check the status of the currently running PlaylistManager service.
	 * 
	 * @return <code>true</code> if PlaylistManager is either loading a playlist or expanding playlist items, <code>false</code>
	 * otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/***
	 * Check the status of the currently running PlaylistManager service.
	 * 
	 * @return <code>true</code> if PlaylistManager is either saving a playlist or expanding playlist items, <code>false</code>
	 * otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
	 * constant name, because valueOf throws IllegalArgumentException for any other text.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio199673_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, which callers set just before, so
	 * receivers tell cancellation, missing input and failures apart by that status. The filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio199673_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio199673_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(
				broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time. Load, expand and save
	 * each record a starting status before doing any work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked after the load returns, because the main thread may
					// have flagged the service, the loader or the expander while loading ran.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio199673_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the shared current playlist before
							// receivers are told it loaded. The status stays FRESH, as set by
							// loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The NOT_LOADED broadcast carries whatever status loadPlaylist recorded,
						// such as STALE or NOT_FOUND, so receivers can tell why no playlist came
						// back.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio199673_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(
								broadcastIntent);
					}
				} else {
					// Error - No filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}					
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on the shared current playlist, so a load or setCurrentPlaylist
				// must have stored one first; otherwise the request ends in ERROR_EXPANDING with
				// no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent, and getStringArray
					// throws Resources.NotFoundException for id 0, so callers must pass all four
					// ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is skipped for an empty filename. A missing filename
					// keeps the flag as given, and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// In case user presses cancel before expansion even gets a chance to start
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the volatile field before expand runs, so
							// a cancel from onStartCommand or onDestroy can reach it mid-run.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								// Metadata that the arrays do not supply is copied from the source
								// playlist so the built playlist keeps it.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(filenames, titles, descs, types).build();
							}
						}
					}
					// User may have intervened and pressed Cancel
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						// If a save follows, the status moves on to SAVING and then to SAVED or
						// ERROR_SAVING, and its broadcast comes after the EXPANDED one.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio199673_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled || expander != null) {
						// Error - Expansion failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Error - Expansion failure
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist; savePlaylist reports ERROR_SAVING when none
				// is set or the filename is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each startService call arrives, before super queues the intent. A
	 * cancel therefore reaches work already running on the worker thread instead of waiting behind
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id ends the service, so onDestroy then applies its
				// own cancellation checks.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to super, so it is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run to completion
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough. Otherwise it
	 * returns null and records STALE, NOT_FOUND or ERROR_LOADING, except for a cancelled load,
	 * which leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With the default maximum of 86,400,000 ms, a timestamp 90,000,000 ms old is
					// STALE and one 3,600,000 ms old is FRESH; a maximum of 0 or less accepts any
					// age.
					long ageInMillisecs = now - loader.timestamp;
					// With a positive maximum age, a playlist file older than that
					// (or with a timestamp in the future) is reported as stale.
					if (maxAgeInMillisecs <= 0 || ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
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
	 * Wraps the playlist in a new loader stored in the loader field, and onDestroy leaves that
	 * loader running while the status is SAVING. Success broadcasts SAVED with the filename; an
	 * IOException broadcasts ERROR with status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set here as well because the expand path arrives with the status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio199673_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(
							broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// Error - No playlist or filename given
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first for broadcasts and onDestroy. commit then writes the preference
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(Audio199673_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
