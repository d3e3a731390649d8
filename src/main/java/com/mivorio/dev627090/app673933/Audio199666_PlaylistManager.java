/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by broadcast. Load and expand put their result in a static current playlist, and
 * expand and save then work on it, so a load must succeed before an expand or save has anything to
 * act on. Each step writes a PlaylistStatus both to a field and to shared preferences, and the
 * static query methods read that stored value. A cancel intent is caught in onStartCommand on the
 * calling thread and marks the live loader or expander cancelled while the worker is still busy.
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

public class Audio199666_PlaylistManager extends IntentService
{
	public static final String TAG = "Audio199666.PlaylistManager";

	public static final String PREFS_NAME = "com.mivorio.dev627090.app673933." + TAG;
	
	public static final String ACTION_BASE = "com.mivorio.dev627090.app673933." + TAG + ".action.";
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	public static final String BROADCAST_BASE = "com.mivorio.dev627090.app673933." + TAG + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	public static final String EXTRA_BASE = "com.mivorio.dev627090.app673933.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here, so once it is set, every later load or
	 * expand handled by this same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it is shared by every instance of this service and its callers; a successful load
	 * or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers without a
	 * reference to the running service can still ask about it.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus status = getStatus( context );
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The key is "STATUS" in a private preferences file; with no stored key the result stays
        // UNKNOWN.
        final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null && prefs.contains( "STATUS" ) )
        {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// During a save, storage holds the save's loader, which is left running; otherwise a
		// pending or running load is marked cancelled by setting its state directly.
		if( status != PlaylistStatus.SAVING &&
            storage != null )
		{
			if( storage.isPending() || storage.isRunning() )
			{
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( expander != null )
		{
			if( expander.isPending() || expander.isRunning() )
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	public Audio199666_PlaylistManager()
	{
		super( "Audio199666_PlaylistManager" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			// The four actions are handled one at a time on the worker thread; the cancel action
			// does its work in onStartCommand instead.
			if( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );		// Default is 1 day
                Playlist playlist = null;
                // A null or empty file name ends with ERROR_LOADING and an error broadcast, and
                // nothing is read.
                if( filename == null || "".equals( filename ) )
                {
                	setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                	playlist = loadPlaylist( filename, maxAge );
                	// Cancellation is checked before the result, so a load cancelled partway
                	// through is reported as CANCELLED_LOADING even if it returned a playlist.
                	if( cancelled ||
                        ( storage != null && storage.isCancelled() ) ||
                        ( expander != null && expander.isCancelled() ) )
                	{
                		setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                	}
                	else if( playlist != null )
                	{
                        if( playlist != null )
                        {
                        	final Intent broadcast = new Intent();
                        	broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                        	broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        	// The current playlist is replaced only after a fresh load; a stale,
                        	// missing or failed load keeps the previous one.
                        	currentPlaylist = playlist;
                        	broadcast.putExtra( EXTRA_FILENAME, filename );
                        	sendBroadcast( broadcast );
                        }
                	}
                	else
                	{
                        final Intent broadcast = new Intent();
                        broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // The status here is whatever loadPlaylist set: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        broadcast.putExtra( EXTRA_STATUS, status.name() );
                        broadcast.putExtra( EXTRA_FILENAME, filename );
                        sendBroadcast( broadcast );
                	}
                }
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				if( currentPlaylist != null )
				{
					final String playlistID = currentPlaylist.id;

					// A missing ID extra reads as 0, which is then passed to getStringArray, so
					// callers must supply all four resource IDs.
					final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null file name is not caught by this test, so with the flag set
					// savePlaylist still runs and then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals( filename ) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );	// Only save after expanding if a file name was specified.
					Playlist playlist = null;
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					}
					else if( currentPlaylist != null )
					{
						final Resources resources = getResources();
						if( resources != null )
						{
							// The expander starts from the current playlist's id and title and
							// copies its description, image URL, author and link before the
							// resource arrays are added.
							expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
							if( expander != null )
							{
								final String[] files = resources.getStringArray( filesResID );
								final String[] titles = resources.getStringArray( titlesResID );
								final String[] descriptions = resources.getStringArray( descriptionsResID );
								final String[] trackTypes = resources.getStringArray( trackTypesResID );

								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;

								playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// A cancel that arrives while expand runs is seen here, after expand returns,
					// and is reported with the id captured before expanding.
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					}
					else if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
                        if( playlist != null )
                        {
                        	final Intent broadcast = new Intent();
                        	broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        	broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        	currentPlaylist = playlist;
                        	broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        	sendBroadcast( broadcast );
                        }
						if( saveAfterExpanding )
						{
							// Saving runs only after the expanded broadcast has gone out, so the
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load finishes uncancelled and unfailed and the data is
	 * young enough; status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, and a cancelled load
	 * returns null without setting one.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		if( storage == null )
		{
			return null;
		}
		try
		{
			// The time is taken before the load, so the time spent reading is not counted toward
			// the age.
			final long thisLoadNow = System.currentTimeMillis();
			storage.load( this, filename );
            // A cancelled load sets no status here and returns null.
            if( !storage.isCancelled() && !storage.isFailed() )
            {
				final long age = thisLoadNow - storage.timestamp;
				// A maxAge of zero or less turns off the age check. With a timestamp of 10:00, a
				// load at 10:30 and the default one-day limit, age is 1,800,000 ms, which is
				// within 86,400,000, so the result is FRESH; a timestamp later than now gives a
				// negative age and STALE.
				if( maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs) )
				{
					playlist = storage.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				}
				else
				{
					setStatus( PlaylistStatus.STALE );
				}
            }
            else if( storage.isFailed() )
            {
				setStatus( PlaylistStatus.ERROR_LOADING );
            }
		}
		catch( FileNotFoundException e )
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}
	
	/**
	 * Any path that does not reach the success return, whether a null playlist, a null or empty
	 * name or an IOException, falls through to ERROR_SAVING and an error broadcast that carries
	 * the file name.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// The save's loader replaces storage, which is how onDestroy and a cancel intent find
			// the active operation.
			storage = new Playlist.PlaylistLoader( playlist );
			if( storage == null )
			{
				return;
			}
			try
			{
				storage.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				
				final Intent broadcast = new Intent();
				broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( broadcast );
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

        // commit writes synchronously, so getStatus sees the new value before the broadcast that
        // follows.
        final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null )
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if( edit != null )
            {
                edit.putString( "STATUS", status.name() );
                edit.commit();
            }
        }
	}

	/**
	 * The status extra is always added; the file name and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError( String downloaderTag, String passedPlaylistID )
	{
		final Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if( downloaderTag != null )
		{
			broadcast.putExtra( EXTRA_FILENAME, downloaderTag );
		}
		if( passedPlaylistID != null )
		{
			broadcast.putExtra( EXTRA_PLAYLIST_ID, passedPlaylistID );
		}
		sendBroadcast( broadcast );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker, so catching cancel here reaches a running load or expand; the volatile fields
		// let the worker see it.
		if( intent != null &&
			ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if( storage != null )
			{
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
	}
}
