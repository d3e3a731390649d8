/*
 * Loads a playlist from a named file, expands the current playlist with track arrays taken from
 * string-array resources, and saves it back, reporting each outcome by a broadcast with the
 * default category. Work arrives through onHandleIntent on the IntentService worker thread, one
 * intent at a time. A cancel intent is caught earlier, in onStartCommand on the main thread, which
 * is why the loader, expander, cancelled flag and status are volatile. Each status change is also
 * written to private SharedPreferences so other components can poll it through the static helpers.
 * The loaded or expanded playlist is kept in a static field that is shared with callers of
 * getCurrentPlaylist.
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

public class Audio199658_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the last status, so the value outlives this
	 * service instance.
	 */
	private static final String PREFS_TAG 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";
	
	public static final String PLAYLIST_LOADED 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_SAVED 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Carried both in LOAD, SAVE and EXPAND requests and in the PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED, PLAYLIST_SAVED and ERROR broadcasts.
	 */
	public static final String FILENAME_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";

	private static final String EXPAND_ACTION 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.action.EXPAND";

	private static final String FILES_RES_ID_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PLAYLIST_ID_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
	
	private static final String LOAD_ACTION 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.action.LOAD";
	/**
	 * Age limit for LOAD. When the extra is absent one day is used, and zero or less turns the age
	 * check off.
	 */
	public static final String MAX_AGE_EXTRA 
		= "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String SAVE_ACTION 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION 
		= "com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.action.CANCEL";
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so any later work in the same
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, read by broadcastError and by the not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared across service instances and with other classes. It is replaced on a
	 * fresh load and after a successful expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio199658_PlaylistManager() {
		super("Audio199658_PlaylistManager");
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless a fresh playlist was read. A cancelled loader leaves status at LOADING;
	 * a failed loader sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String strFileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow read does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, strFileName);
				 if (loader.isCancelled()) {
					 
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
				} else {
					final long ageMillisecs = now - loader.timestamp;
					// A timestamp in the future gives a negative age and is also treated as stale.
					// Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms
					// earlier, the age exceeds the limit and the status is STALE. With a limit of
					// 0 the file is accepted at any age.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException exFileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exIO) {
				exIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last stored by setStatus and returns UNKNOWN when none was stored. valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static final PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				contextWrapper.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static final void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name sets ERROR_SAVING and broadcasts ERROR. Otherwise
	 * the playlist is written through a loader built around it. Storing that loader in the field
	 * lets onDestroy see it, but onDestroy skips cancelling it while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, 
			final String strFileName) {
		if (playlist == null 
				|| strFileName == null 
				|| "".equals(strFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, strFileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, strFileName);
					sendBroadcast(intent);
				} catch (IOException exIO) {
					exIO.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(strFileName, null);
					return;
				}
			}
		}
	}
	
	/**
	 * The in-memory status is set first. commit writes synchronously, so getStatus called right
	 * afterwards from another component returns the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp =
				getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name comes from the field, so setStatus must run before this call for receivers
	 * to get the right cause.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(STATUS_EXTRA, status.name());
		
		if (filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);

		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		sendBroadcast(intent);
	}
	
	

	static final boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both checks read the stored status, so they reflect the last value written, even by a
	 * service instance that has since stopped.
	 */
	static final boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running or pending loader is cancelled by setting its state directly, except while saving,
	 * in which case the save is left to finish. A running or pending expander is cancelled through
	 * its own method.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null 
				&& (loader.isRunning()
						|| loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isRunning()
						|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored before the file name is checked, so pollers see the request as
				// in progress right away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation from any of these three sources overrides the load result: even
					// a playlist that was read is dropped and reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								loadedIntent.putExtra(FILENAME_EXTRA, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn the cause from this. It is STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
							notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Expansion works on the static current playlist. Without one it ends as
				// ERROR_EXPANDING and sends an ERROR broadcast with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					// Missing resource-id extras default to 0, so the caller has to supply all
					// four ids for getStringArray to find the arrays.
					final int filesResId 
					= intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId 
					= intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId 
					= intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId 
					= intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String strFileName 
					= intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the flag to be set and a name that is not empty. A null name
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding 
					= "".equals(strFileName) == false 
					&& intent.getBooleanExtra(
							SAVE_AFTER_EXPANDING_EXTRA, false);
					// A cancel that arrived before expansion started ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander 
							= new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								// The expander is built from the id and title only, so the author,
								// link, description and image are copied over for the built
								// playlist to keep them.
								currentExpander.author = playlist.author;
								currentExpander.link = playlist.link;
								currentExpander.description = playlist.description;
								currentExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = 
										currentExpander.expand(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					
					// A cancel during expansion wins over the result. Otherwise a null result
					// counts as a failure.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast the expanded playlist.
						if (expandedPlaylist != null) {
							final Intent modifiedIntent = new Intent();
							modifiedIntent.setAction(PLAYLIST_EXPANDED);
							modifiedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that read
							// getCurrentPlaylist see the expanded version.
							currentPlaylist =
									expandedPlaylist;
							modifiedIntent.putExtra(PLAYLIST_ID_EXTRA, 
									expandedPlaylist.id);
							sendBroadcast(modifiedIntent);
						}

						// Only save current playlist if it was expanded.
						if (saveAfterExpanding) {
							// This runs after EXPANDED was stored and broadcast, so the status
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, strFileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// SAVING is set here and again inside savePlaylist. A null current playlist ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still being handled on the worker thread. It sets the flag, cancels the live
	 * loader and expander, and calls stopSelf. The cancel intent is still passed to the queue,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
