/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast in the default category. The service keeps a status both in a volatile field and
 * in private shared preferences, so other components can query it through the static readers. A
 * load intent reads a file through Playlist.PlaylistLoader and rejects files that are too old. An
 * expand intent builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, while a save intent writes the current playlist.
 * Cancel intents are handled at once in onStartCommand on the main thread by flagging the active
 * loader or expander, and onHandleIntent checks those flags after the work returns.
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

public class Audio199677_PlaylistManager extends IntentService
{
	/**
	 * Preference file that holds only the name of the last status, under PREFS_KEY_STATUS, so the
	 * status outlives the service instance and the static readers can reach it with any context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev627090.app673933.Audio199677.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.action.SAVE";
	
	private static final String BROADCAST_ERROR = 
			"com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// extras sent with the broadcasts; the status tells whether an error occurred
	// loading, expanding or saving
	private static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
	
	// expanding
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// loading
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so the playlist outlives each service instance; it is replaced only by a successful
	 * load, a successful expand, or setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so every later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null. In that case the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or it is left unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Storing the loader in the field lets a cancel intent or onDestroy mark it cancelled
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				// The time is taken before the read, so the time spent reading is not counted in
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.isFailed() )
				{
		            long ageOfFileMillisecs = now - loader.timestamp;
		            // A max age of zero or less turns the check off, and a negative age (a file
		            // timestamp in the future) counts as stale. For example, with a max of
		            // 86400000 and a timestamp 90000000 ms before now, the age is greater than the
		            // max, so the status becomes STALE.
		            if( maxAgeMillisecs > 0 &&
		            		( ageOfFileMillisecs < 0 ||
		            								ageOfFileMillisecs > maxAgeMillisecs ) )
		            {
		            	// file is too old
		            	setStatus(PlaylistStatus.STALE);
		            }
		            else
		            {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		            }
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Saves only a non-null playlist to a non-empty filename. Any other input, or an IOException
	 * from save, leads to ERROR_SAVING and an error broadcast carrying the filename, which may be
	 * null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if( playlist != null && 
				filename != null &&
				!"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader in the shared field; onDestroy leaves it alone while
			// the status is SAVING, so a save in progress is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader != null )
			{
				try
				{
					loader.save(this, filename);
					// saved becomes true only after save returns without throwing.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, 
									   filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if( !saved )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component sees the new status as
	 * soon as this call returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast reports the current status field, so callers set the status first. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, 
						   status.name());
		if( filename != null )
			broadcast.putExtra(EXTRA_FILENAME, 
							   filename);
		if( playlistId != null )
			broadcast.putExtra(EXTRA_PLAYLIST_ID, 
							   playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true
																 : false;
	}

	/**
	 * Like the other static checks, this reads the persisted status, so it reflects the last
	 * setStatus even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true
																										 : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true
																									   : false;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
	 * stored string matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if( prefs != null && prefs.contains(PREFS_KEY_STATUS) )
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, 
															PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    public Audio199677_PlaylistManager() 
    {
    	// Name given to the IntentService worker thread.
    	super("Audio199677_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    }
    
    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel acts at once instead
     * of waiting in the queue. Every intent, cancel included, is still passed to super and queued,
     * and onHandleIntent ignores the cancel action because no branch matches it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	if( intent != null )
    	{
			String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				if( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( expander != null )
					expander.cancel();
				
		    	stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    public void onDestroy()  
    {
		// Cancels a loader or expander that is still pending or running, except a loader during
		// SAVING, so a running save is not marked cancelled.
		if( status != PlaylistStatus.SAVING &&
				loader != null &&
				( loader.isPending() || loader.isRunning() ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( expander != null &&
				( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if( intent != null )
    	{
    		final String action = intent.getAction();
    		if( ACTION_LOAD.equals(action) )
    		{
    			// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
    			// true for the whole read.
    			setStatus(PlaylistStatus.LOADING);
                
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if( filename != null && !"".equals(filename) )
    			{
    				// defaults to one day
    				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														       DateUtils.DAY_IN_MILLIS);
    				
    				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    				// Cancellation is checked after loadPlaylist returns, so a cancel outweighs a
    				// playlist that was read successfully.
    				if( cancelled ||
    						( loader != null && loader.isCancelled() ) ||
    						( expander != null && expander.isCancelled() ) )
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    		    	else if( playlist != null )
					{
						if( playlist != null )
						{
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The shared playlist is replaced only on success; a failed load keeps
					    	// the previous one.
					    	currentPlaylist = playlist;
					    	broadcast.putExtra(EXTRA_FILENAME, 
					    					   filename);
					    	sendBroadcast(broadcast);
						}
					}
					else
					{
				    	Intent broadcast = new Intent();
				    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader was cancelled without an exception.
						broadcast.putExtra(EXTRA_STATUS, 
										   status.name());
						broadcast.putExtra(EXTRA_FILENAME, 
										   filename);
				    	sendBroadcast(broadcast);
					}
    			}
    			else
    			{
    				// A missing or empty filename reaches this branch without touching the loader.
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
    			}
    		}
    		else if( ACTION_EXPAND.equals(action) )
    		{
    			setStatus(PlaylistStatus.EXPANDING);

    			// Works on a snapshot of the shared playlist. When none exists, the result is
    			// ERROR_EXPANDING with neither filename nor id in the broadcast.
    			Playlist playlist = currentPlaylist;
    			if( playlist != null )
				{
    				final String id = playlist.id;

    				// A missing resource id extra defaults to 0.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving is chosen only for a non-empty filename. A missing filename passes
    				// this test, because "".equals(null) is false, and is then rejected by
    				// savePlaylist with ERROR_SAVING.
    				final boolean save = !"".equals(filename) ? 
    								    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
    										   			   false) :
    							        false;

    				if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if( playlist != null )
					{
	    				Resources resources = getResources();
	    				if( resources != null )
	    				{
	    					// The new expander starts from the source playlist's id and title, and
	    					// the next lines copy the remaining properties.
	    					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    					if( expander != null )
		    				{
		    					String[] files = resources.getStringArray(filesResId);
		    					String[] audioTitles = resources.getStringArray(titlesResId);
		    					String[] audioDescriptions = resources.getStringArray(descriptionsResId);
		    					String[] trackTypes = resources.getStringArray(trackTypesResId); 
		    					
		    					// carry the playlist's own properties over to the expanded playlist
		    					expander.description = playlist.description;
		    					expander.author = playlist.author;
		    					expander.link = playlist.link;
		    					expander.imageUrl = playlist.imageUrl;
		    					playlist = expander.expand(files,
		        						   audioTitles,
		        						   audioDescriptions,
		        						   trackTypes).build();
		    				}
	    					else
	    						playlist = null;
	    				}
	    				else
	    					playlist = null;
					}

    				// A cancel during the expand outweighs a playlist that build returned.
    				if( expander != null && expander.isCancelled() )
    				{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
    				}
    				else if( playlist != null )
					{
    					setStatus(PlaylistStatus.EXPANDED);
						
				    	if( playlist != null )
				    	{
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so a receiver calling getPlaylist gets it.
							currentPlaylist = playlist;
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, 
					    					   playlist.id);
					    	sendBroadcast(broadcast);
				    	}
				    	
				    	// With saving, the status moves from EXPANDED to SAVING and then to SAVED
				    	// or ERROR_SAVING.
				    	if( save )
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals(action) )
			{
				// savePlaylist sets SAVING again only when its inputs are valid; it saves whatever
				// the shared playlist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
    	}
    }
}
