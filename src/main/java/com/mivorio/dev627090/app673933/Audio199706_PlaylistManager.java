/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast that carries a filename, playlist id or status extra.
 * Each step is recorded both in the status field and in private shared preferences, so the static
 * isExpanding-style checks can read progress from any context. The playlist moves in and out
 * through the static currentPlaylist: a fresh load or a successful expand replaces it, and a save
 * reads it. A CANCEL request is caught in onStartCommand before it is queued, and flags the loader
 * and expander that the queued work then checks.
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

public class Audio199706_PlaylistManager extends IntentService
{
	/**
	 * The intent actions onHandleIntent dispatches on; CANCEL is acted on earlier, in
	 * onStartCommand, so it can interrupt work already running.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts; each one is sent with CATEGORY_DEFAULT, so receivers must match that
	 * category as well as the action.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
	/**
	 * One day; loadPlaylist treats any maxAgeMillisecs of zero or less as no limit.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Name of the shared preferences file that setStatus writes and readStatus reads, which links
	 * the service instance to the static checks.
	 */
	private static final String BASE_NAME = "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager";

	public static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request; later LOAD and EXPAND requests handled by the same instance
	 * see it and report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and is the hand-off point between activities and
	 * the worker thread.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(BASE_NAME, MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(STATUS_KEY))
			{
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	* Static method for Activity to call to set the loaded/expanded/changed playlist.
	*/
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These three checks read the persisted status, not the field, so they reflect the last
	 * setStatus call even from another component or after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			result = true;

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			result = true;

		return result;
	}

	public Audio199706_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio199706_PlaylistManager");
	}

	/**
	 * The field is updated first because broadcastError and the NOT_LOADED broadcast read it;
	 * commit() writes synchronously, so a status check made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(BASE_NAME, MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());

				editor.commit();
			}
		}
	}

	/**
	* Method to load a Playlist from a (local) file
	*
	* @param filename the file to read
	* @return the Playlist that was read (null if failed to read)
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		// -- create a loader object
		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null)
		{
			try
			{
				// Age is measured from before the read; e.g. with the one-day default of
				// 86,400,000 ms, a stored timestamp 25 hours old gives an age of 90,000,000 and
				// STALE, and a timestamp in the future gives a negative age and is also STALE.
				long dateNow = System.currentTimeMillis();

				// - read the playlist from file
				fileStore.load(this, filename);

				// A read that ends cancelled without throwing returns null and leaves
				// the status as the caller set it.
				if ((!fileStore.isCancelled()) && (!fileStore.isFailed()))
				{
					long age = dateNow - fileStore.timestamp;

					// Only a FRESH read returns a playlist; every other outcome returns null and
					// leaves the cause in the status.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						// -- calling method must decide on whether to proceed with stale data or to refresh by expanding the file-based playlist
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// -- get the playlist contents
						result = fileStore.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it and
				// would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	* Method to save a Playlist to a (local) file
	*/
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, as when SAVE arrives with no current playlist, or a null or empty
		// filename ends as ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			// Set here as well as in the SAVE branch so that the save following an EXPAND also
			// shows as SAVING.
			setStatus(PlaylistStatus.SAVING);

			// -- create a loader object
			fileStore = new Playlist.PlaylistLoader(playlist);

			if (fileStore != null)
			{
				try
				{
					// - write the playlist to file
					fileStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// -- we can return away status/data back to the calling activity using 'extras' data...

					intent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(intent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Sends whatever is in the status field, so each caller sets the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent brodcastIntent = new Intent();

		brodcastIntent.setAction(BROADCAST_ERROR);
		brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		brodcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			brodcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			brodcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(brodcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

    @Override
    public void onDestroy() 
	{
		// A save in progress is left alone; only a running or pending load is marked cancelled,
		// and the expander is cancelled through its own method.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null) && ((fileStore.isRunning()) || (fileStore.isPending()))) 
		{
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
		{
			expander.cancel();
		}

        super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action = null;

		if (intent != null)
		{
			action = intent.getAction();
		}

		// onStartCommand runs on the main thread before the intent is queued, so this takes effect
		// even while onHandleIntent is busy; the intent still goes to super and reaches
		// onHandleIntent, which ignores it.
		if (ACTION_CANCEL.equals(action)) 
		{
			cancelled = true;

			if (fileStore != null)
			{
				// -- stop any load/save in progress
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				// -- stop any track info gathering/expansion
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) // -- load the playlist from the specified file
			{
				// Set before the filename is checked, so even a rejected request passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The expander field keeps the object from an earlier EXPAND, so a cancelled
					// earlier expansion also makes this load report CANCELLED_LOADING.
					if ((cancelled) || ((fileStore != null) && (fileStore.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent brodcastIntent = new Intent();

								brodcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigned before sendBroadcast, so a receiver reading
								// getCurrentPlaylist sees the newly loaded playlist.
								currentPlaylist = playlist;

								// -- we need a way for the calling activity to know a playlist has been loaded (or not)
								brodcastIntent.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(brodcastIntent);
							}
						}
						else
						{
							// Covers NOT_FOUND, STALE, ERROR_LOADING, and a cancelled
							// read that was left as LOADING. For STALE, the receiver decides
							// whether to send EXPAND.
							Intent brodcastIntent = new Intent();

							brodcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// -- we can return away status/data back to the calling activity using 'extras' data...

							brodcastIntent.putExtra(EXTRA_STATUS, status.name());
							brodcastIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(brodcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) // -- expand the current playlist
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// A single read of the static, so a setCurrentPlaylist call from elsewhere cannot
				// swap the playlist partway through this expansion.
				Playlist current = currentPlaylist;

				String currentPlaylistId = (current != null) ? current.id : null;

				if (current != null)
				{
					// A missing resource id extra defaults to 0, for which
					// Resources.getStringArray throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off; a null filename leaves the flag as sent,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The new expander starts from the current playlist's id, title and
							// metadata, and is given the four resource arrays; build() on the
							// expander that expand returns yields the replacement playlist.
							expander = new Playlist.PlaylistExpander(current.id, current.title);

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] types = resources.getStringArray(trackTypesResourceId);

								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								expander.author = current.author;
								expander.link = current.link;

								// -- call expand()...
								Playlist.PlaylistExpander result = expander.expand(files, titles, descriptions, types);

								playlist = result.build();
							}
						}
					}

					// Cancellation is checked before success, so a cancelled expansion is never
					// broadcast as EXPANDED even if it built a playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent brodcastIntent = new Intent();

							brodcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before sendBroadcast, so receivers of EXPANDED read the new
							// playlist.
							currentPlaylist = playlist;

							// -- we need a way for the calling activity to know a playlist has been expanded
							brodcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(brodcastIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
						// then SAVED or ERROR.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) // -- save the (presumably expanded) current playlist
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current when this runs on the worker thread; with
				// none, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) // -- cancelling is handled by onStartCommand, so do nothing here
			{
			}
		}
	}
}
