/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. The result is kept in the static currentPlaylist, and progress is reported through
 * broadcasts and a status saved to SharedPreferences. ACTION_LOAD fills currentPlaylist from a
 * file. ACTION_EXPAND rebuilds it from four string-array resources and can save it afterwards.
 * ACTION_SAVE writes it out, so expand and save need a playlist set by an earlier load or by
 * setCurrentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread, which flags
 * the running loader or expander; the worker checks that flag when the step finishes.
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

public class Audio199647_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
	 * it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, whether used for loading or saving, so the main thread can
	 * mark it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance and other components can read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Reads the constant name written by setStatus. It returns UNKNOWN if no status has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev627090.app673933.Audio199647.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion
	 * isLoading, isExpanding and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Create a constant for identifying broadcasts with the activity
	public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.ERROR";
	/**
	 * Uses the same string as EXTRA_FILENAME, so requests and broadcasts share one key for the
	 * file name.
	 */
	public static final String BROADCAST_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";

	// Keys for conveying data that specifies what to do
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Protocol for actions
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.action.CANCEL";

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio199647_PlaylistManager() {
		super("Audio199647_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Handles intents sent to this Service using startService(), on the
	 * worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);

				// A null or empty filename skips loading and reports ERROR_LOADING instead.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The load counts as cancelled if the flag is set or either the loader or the
					// expander left by an earlier expand is cancelled.
					if (!cancelled
							&& (loader == null || !loader
									.isCancelled())
							&& (expander == null || !expander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(BROADCAST_CATEGORY);
								// currentPlaylist is replaced only after an uncancelled,
								// successful load. The status stays FRESH, as set in loadPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(BROADCAST_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							// Carries the reason set by loadPlaylist: NOT_FOUND, STALE or
							// ERROR_LOADING. It stays LOADING if the loader was cancelled
							// without throwing.
							broadcast.putExtra(BROADCAST_STATUS, status.name());
							broadcast.putExtra(BROADCAST_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot so the rest of the expansion works on one playlist even if
				// currentPlaylist is reassigned.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					// The four array ids default to 0, which is not a valid resource id, so
					// callers must supply all of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(Audio199647_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									Audio199647_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander copies the original's id, title, description, image
							// URL, author and category. The expanded playlist keeps that metadata
							// and takes its tracks from the four arrays.
							expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.description = originalPlaylist.description;
								expander.imageUrl = originalPlaylist
										.imageUrl;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;

								expandedPlaylist = expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(BROADCAST_CATEGORY);
							// currentPlaylist is set before sending, so receivers calling
							// getCurrentPlaylist already see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(BROADCAST_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the EXPANDED broadcast
							// and moves the status to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If currentPlaylist is null or the filename is missing, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done by the onStartCommand override
			}
		}
	}

	/**
	 * Returns the playlist only if it loaded without failure or cancellation and is fresh;
	 * otherwise it returns null and leaves the reason in the status. Age is measured from a time
	 * taken before the load. A maxAge of zero or less skips the check, and a timestamp later than
	 * now counts as stale. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
	 * before now, the age exceeds the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader
								.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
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
	 * On success it sets SAVED, broadcasts and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel intent can flag the save. onDestroy skips it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(BROADCAST_CATEGORY);
					broadcast.putExtra(BROADCAST_FILENAME, filename);
					sendBroadcast(broadcast);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the in-memory field and the shared preference read by getStatus. commit writes
	 * synchronously, which blocks the worker thread rather than the caller.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev627090.app673933.Audio199647.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed or was cancelled. The
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(BROADCAST_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(BROADCAST_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(BROADCAST_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	// Flags cancellation and stops any running loader or expander.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a loader
			// or expander the worker is busy with. The cancel intent is still passed to super, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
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

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress. The expander is
		// cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

}
