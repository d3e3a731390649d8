/*
 * Loads, expands and saves a process-wide playlist on the IntentService worker thread, and reports
 * each outcome as a broadcast. The status of the latest step is written to private
 * SharedPreferences, so other components can query it through the static getters without binding
 * to the service. LOAD reads a file and accepts it only if it is younger than a maximum age.
 * EXPAND builds a new playlist from the current one plus four string-array resources and can chain
 * a save. SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the main
 * thread, because onHandleIntent runs queued intents one at a time and would only reach it after
 * the busy one ends.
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

public class Audio199679_PlaylistManager extends IntentService
{

	/**
	 * Static, so it is shared with the rest of the process through the getter and setter; a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
	 * thread (onHandleIntent) both read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so it affects every later intent this service instance
	 * handles.
	 */
	private volatile boolean cancelled;
	
	public Audio199679_PlaylistManager()
	{
		super("Audio199679_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * @return the last status stored in the shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when nothing has been stored yet, for example before the service has ever
		// run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts here and also in isLoading, so an expansion answers true to both
    	// checks.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param status
     */
    private void setStatus(PlaylistStatus status)
    {
    	// The field feeds the STATUS extra of later broadcasts; commit writes synchronously, so
    	// getStatus sees the new value as soon as this returns.
    	this.status = status;
    	
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
    }
    
	/**
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Cleared only after both the write and the broadcast succeed; a null or empty argument or
		// an IOException ends in ERROR_SAVING. For example, filename "" skips the save and
		// broadcasts an error carrying "".
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so onDestroy and CANCEL can reach it; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					Intent cintent = new Intent();
					cintent.setAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_SAVED");
					cintent.addCategory(Intent.CATEGORY_DEFAULT);
					cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(cintent);
					
					error = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent cintent = new Intent();
		cintent.setAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.ERROR");
		cintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which operation failed and why; the filename and id
		// extras are added only when non-null.
		cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(cintent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age is measured from the moment loading starts. With the one-day default
				// (86,400,000 ms), a file stamped 2 hours earlier has age 7,200,000 and is FRESH.
				// A timestamp later than stime gives a negative age and counts as STALE unless
				// maxAgeMS is zero or less.
				long stime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null and leaves the status as the caller set it; a
				// failed one returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// a non-positive maximum age accepts any saved playlist
					long age = stime - loader.timestamp;
					if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass, so a missing file becomes
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for a stale, missing, failed or cancelled load; the status already set tells which.
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age is one day.
				final long maxAgeMS = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);	// default=24 hours
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Any of three signals counts as a cancel: the service flag, the loader's
					// state, or an expander that may still be held from an earlier EXPAND intent.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent cintent = new Intent();
								cintent.setAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_LOADED");
								cintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(cintent);
							}
						}
						else
						{
							Intent cintent = new Intent();
							cintent.setAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							cintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, so the receiver knows why
							// nothing was loaded.
							cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
							cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(cintent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// A local snapshot that shadows the static field; the expansion works on this
				// reference even if the field changes meanwhile.
				Playlist currentPlaylist = Audio199679_PlaylistManager.getCurrentPlaylist();
				String filename = null;
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
					
					// A null filename still reads the flag, because only "" disables it;
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so a CANCEL arriving on the main thread can call
							// cancel() while expand runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Carries the current playlist's metadata over, so the expanded
								// playlist keeps its timestamp, description, name and type.
								expander.timestamp = currentPlaylist.timestamp;
								expander.description = currentPlaylist.description;
								expander.name = currentPlaylist.name;
								expander.type = currentPlaylist.type;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the success branch, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent cintent = new Intent();
							cintent.setAction("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							cintent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio199679_PlaylistManager.currentPlaylist = playlist;
							cintent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(cintent);
						}

						// Runs on the same worker thread after the EXPANDED broadcast; the status
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There was no current playlist to expand, so the error carries no playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
				
				Playlist currentPlaylist = Audio199679_PlaylistManager.getCurrentPlaylist();
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app673933.Audio199679.PlaylistManager.action.CANCEL".equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so this
				// takes effect while the worker is still busy. stopSelf leads to onDestroy, and
				// the queued CANCEL intent itself does nothing in onHandleIntent.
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
