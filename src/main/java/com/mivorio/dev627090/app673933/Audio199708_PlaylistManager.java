/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast. Every step writes a PlaylistStatus to memory and to shared preferences,
 * and the static getStatus helpers read that stored value back. The static currentPlaylist
 * connects the actions: a fresh LOAD sets it, EXPAND rebuilds it from string-array resources and
 * replaces it, and SAVE writes it to a file. EXPAND and SAVE therefore depend on an earlier
 * successful LOAD or on setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread,
 * which lets it reach work already running on the worker thread.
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

public class Audio199708_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; CANCEL does its work in onStartCommand instead.
	 */
	public static abstract class ACTION {
		public static final String LOAD = "com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.action.LOAD";
		public static final String EXPAND = "com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.action.EXPAND";
		public static final String SAVE = "com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.action.SAVE";
		public static final String CANCEL = "com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.action.CANCEL";
	}

	/**
	 * Actions of the result broadcasts, each sent with CATEGORY_DEFAULT.
	 */
	public static abstract class BROADCAST {
		public static final String PACKAGE = "com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.";
		public static final String PLAYLIST_LOADED = BROADCAST.PACKAGE + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = BROADCAST.PACKAGE + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = BROADCAST.PACKAGE + "PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = BROADCAST.PACKAGE + "PLAYLIST_SAVED";
		public static final String ERROR = BROADCAST.PACKAGE + "ERROR";
	}

	/**
	 * STATUS carries a PlaylistStatus name; the *_RES_ID keys carry string-array resource ids used
	 * by EXPAND.
	 */
	public static abstract class EXTRA {
		public static final String FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
		public static final String FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
		public static final String PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
	}

	/**
	 * setStatus writes the status name under STATUS in this preferences file, and getStatus reads
	 * it from there.
	 */
	public static abstract class PREFS {
		public static final String NAME = "com.mivorio.dev627090.app673933.Audio199708.PlaylistManager";
		public static final String STATUS = "STATUS";

	}

	/**
	 * Static, so it outlives each service instance and is shared with callers in the package; it
	 * is replaced only by a fresh load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcasts read this copy rather than the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the most recent loader for both loading and saving, so a cancel or onDestroy can mark
	 * it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by CANCEL and never reset in this instance; LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;

	public Audio199708_PlaylistManager() {
		super("Audio199708_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the saved playlist loads without error or cancellation and is fresh. If
	 * the loader reports cancellation without throwing, the status stays as it was.
	 */
	private Playlist loadPlaylist(final String path, final long maxAgeInMilliSecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is read before loading, so the age is measured from the start of the
				// load. For example, a timestamp 1,000 ms old with the one-day default passes as
				// FRESH, and a timestamp later than now gives a negative age, which is STALE
				// unless the maximum is not positive.
				final long now = System.currentTimeMillis();

				this.loader.load(this, path);
				if (!this.loader.isCancelled()) {
					if (!this.loader.isFailed()) {
						// a non-positive maximum age accepts the saved playlist regardless of its age
						final long ageInMilliSecs = now - this.loader.timestamp;
						if (maxAgeInMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs)) {
							playlist = this.loader.getPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH);
						}
						else {
							this.setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The status is read from preferences, so any component can query it without the service
	 * running; with no stored key it returns UNKNOWN, and a stored name must match a
	 * PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS.NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS.STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS.STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path ends in ERROR_SAVING plus an error broadcast;
	 * otherwise the playlist is wrapped in a new loader and written, and PLAYLIST_SAVED carries
	 * the path. Because the status is SAVING while the write runs, onDestroy leaves this loader
	 * uncancelled.
	 */
	private void savePlaylist(final Playlist playlist, final String path) {
		if (playlist == null || path == null || "".equals(path)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(path, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, path);

					this.setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA.FILENAME, path);
					this.sendBroadcast(intent);
				}
				catch (final IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(path, null);
				}
			}
		}
	}

	// keeps the status in memory and persists it for other components
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(PREFS.NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS.STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached, so callers set the status first; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String path, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA.STATUS, this.status.name());

		if (path != null) {
			intent.putExtra(EXTRA.FILENAME, path);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA.PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(intent);
	}

	/**
	 * This and the next two helpers compare the stored status, not the in-memory field.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Audio199708_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio199708_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio199708_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write completes; otherwise a pending or
		// running loader is cancelled by setting its state directly.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION.LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				this.setStatus(PlaylistStatus.LOADING);

				final String path = intent.getStringExtra(EXTRA.FILENAME);
				// defaults to one day
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				if (path == null || "".equals(path)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(path, null);
				}
				else {
					playlist = this.loadPlaylist(path, maxAgeInMilliSecs);

					// loadPlaylist leaves the status unchanged when the loader reports
					// cancellation, so CANCELLED_LOADING is set here; any cancel signal wins even
					// when a playlist was returned.
					if (((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) || this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(path, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST.PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								Audio199708_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA.FILENAME, path);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST.PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA.STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA.FILENAME, path);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION.EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Without a current playlist there is nothing to expand, and the error broadcast
				// then carries no id.
				final Playlist playlist = Audio199708_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					final String id = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA.FILENAME);
					// An empty filename turns saving off; a null filename passes this check and
					// savePlaylist later rejects it with ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA.SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// The flag is checked before any resources are read, so a cancel that is
					// already set skips the expansion entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist, so only the tracks
								// come from the resource arrays.
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.category = playlist.category;

								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypesStrings).build();
							}
						}
					}

					// A cancel arriving through onStartCommand or onDestroy during expand takes
					// precedence over a result that was built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST.PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before PLAYLIST_EXPANDED
						// is sent, and the optional save runs after it, so receivers see EXPANDED
						// before SAVING and SAVED.
						Audio199708_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA.PLAYLIST_ID, expandedPlaylist.id);
						this.sendBroadcast(broadcastIntent);

						if (save) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION.SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; for valid input savePlaylist stores SAVING
				// again.
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio199708_PlaylistManager.getCurrentPlaylist();
				final String path = intent.getStringExtra(EXTRA.FILENAME);

				this.savePlaylist(playlist, path);
			}
			else if (ACTION.CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION.CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping triggers onDestroy, which also cancels a pending or running loader or
				// expander.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
