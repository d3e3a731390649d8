/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a stored playlist and
 * checks its age, ACTION_EXPAND builds a new playlist from the loaded one plus four string-array
 * resources, and ACTION_SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static query
 * methods can read progress from any context. Results go out as broadcasts with the default
 * category. The loaded or expanded playlist is kept in a static field that later expand and save
 * requests read, so expanding needs an earlier successful load. ACTION_CANCEL is acted on in
 * onStartCommand, where it flags the running loader or expander.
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

public class Audio199693_PlaylistManager
extends IntentService
{
	/**
	 * Preferences file and key holding the last status name, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";

    /**
     * Shared by every instance in the process: set after a successful load or expansion, and read
     * by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by an ACTION_CANCEL request, then checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    
    public Audio199693_PlaylistManager()
    {
        super("Audio199693_PlaylistManager");
    }

    /**
     * Reads the persisted status, so callers need only a context and not the running service. With
     * no stored value it returns UNKNOWN, and valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(PREFS_STATUS))
    		result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return result;
    }
    
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	
    @Override
    public void onDestroy()
    {
    	// Stop a load or expansion that is still in progress; a running save is left alone.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	
    	// The expander is cancelled whatever the status is, unlike the loader above.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    	
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Remember a cancel request and stop any work in progress.
		String action = null;
		if(intent != null)
		{
			action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Passing the intent on lets IntentService queue it for onHandleIntent, where the
		// ACTION_CANCEL branch has no further work.
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first, so isLoadingOrExpanding stays true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is one day, and a value of zero or less turns off the
            	// age check in loadPlaylist.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// Checked after the load returns because onStartCommand may flag a cancel
            		// while it runs. A cancelled load returns null without setting a status, so
            		// this branch records it.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null)
            		{
            			if (playlist != null)
            			{
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				
            				// Stored before the broadcast so that receivers calling
            				// getCurrentPlaylist already see the new playlist.
            				currentPlaylist = playlist;
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				sendBroadcast(broadcastIntent);
            			}
            		}
            		else
            		{
            			Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				
        				// The status left by loadPlaylist, such as STALE, NOT_FOUND or
        				// ERROR_LOADING, tells the receiver why nothing was loaded.
        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				
        				sendBroadcast(broadcastIntent);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from the playlist kept by the last successful load or
            	// expansion, and without one it fails at once with ERROR_EXPANDING.
            	Playlist srcPlaylist = currentPlaylist;
            	String srcId = null;
            	Playlist outPlaylist = null;
            	
            	if (srcPlaylist != null)
            	{
            		srcId = srcPlaylist.id;
	            	// A missing resource extra defaults to 0, which is not a valid resource id, so
	            	// all four must be supplied.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving after expansion needs the flag and a filename that is not empty.
	            	boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
	            	
	            	if(cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, srcPlaylist.id);
	            		return;
	            	}
	            	else if (srcPlaylist != null)
	            	{
	            		Resources res = getResources();
	            		
	            		if (res != null)
	            		{
	            			// The expander is kept in the field so that a cancel or onDestroy can
	            			// reach it while expand runs.
	            			expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = srcPlaylist.author;
								expander.category = srcPlaylist.category;
								expander.description = srcPlaylist.description;
								expander.imageUrl = srcPlaylist.imageUrl;
								
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}	
						}
	            	}
	            	
	            	// Checked before the result so that a cancel during expand is reported as
	            	// CANCELLED_EXPANDING.
	            	if(expander != null && expander.isCancelled())
	        		{
	        			// Expansion was cancelled
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, srcId);
	        		}
	        		else if(outPlaylist != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		if(outPlaylist != null)
	            		{
	            			Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				
	        				currentPlaylist = outPlaylist;
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
	        				sendBroadcast(broadcastIntent);
	            		}
	            		
	            		// The save runs in the same worker call, so the status moves from EXPANDED
	            		// to SAVING and then to SAVED or ERROR_SAVING.
	            		if(saveAfterExpand)
	            		{
	            			savePlaylist(outPlaylist, filename);
	            		}
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, srcId);
	            	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	
            }
        }
    }

	/**
	 * Loads the file with a new PlaylistLoader, stored in the field so that it can be cancelled.
	 * It returns the playlist only when the load succeeded and is fresh, and otherwise returns
	 * null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
				
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: with a maximum age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit, so the status is STALE and the result
					// is null. A timestamp later than now gives a negative age and is also STALE.
					long age = now - loader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Requires a playlist and a filename that is not empty. It writes through a new PlaylistLoader
	 * wrapping the playlist, which replaces the loader field that onDestroy checks.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
    		{
    			try {
					loader.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				
				// Only the catch sets ERROR_SAVING, so reaching SAVED means the save returned
				// without an IOException.
				if (status != PlaylistStatus.ERROR_SAVING)
				{
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				sendBroadcast(broadcastIntent);
				}
    		}
		}
	}
	
	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so
	 * getStatus in other components sees the change before the next step.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null)
			{
				prefsEdit.putString(PREFS_STATUS, value.name());
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as EXTRA_STATUS, so callers must set the error status first. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
