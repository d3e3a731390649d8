/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can reach work
 * that is already running. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static helpers even when the
 * service is not running. A loaded or expanded playlist is kept in the static currentPlaylist:
 * expand reads it, replaces it with the expanded result, and save writes whatever it holds. Every
 * outcome is reported by a broadcast in the default category, with ERROR carrying the status name.
 */
package com.mivorio.dev627090.app673933;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev627090.app673933.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app673933.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This intent service loads, expands and saves playlists in the background
 * and broadcasts the results.
 */
public class Audio199691_PlaylistManager extends IntentService 
{
  /**
   * Request actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand, before
   * the intent is queued.
   */
  public static final String ACTION_LOAD = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.action.CANCEL";
  public static final String ACTION_SAVE = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.action.SAVE";

  // Broadcast actions sent to report results and errors.
  public static final String PLAYLIST_EXPANDED = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  
  public static final String PLAYLIST_LOADED = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_SAVED = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ERROR = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.ERROR";
  /**
   * Extra keys used both in request intents and in the broadcasts sent back.
   */
  public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS";

  /**
   * Preference file and key used by both setStatus and getStatus; the stored value is the enum
   * constant's name.
   */
  private final static String SHARED_PREFERENCES_KEY = "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so it outlives each service instance and is shared with other classes in the package;
   * it is replaced only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  
  // Loads and saves playlist files.
  private volatile PlaylistLoader loader;
  
  // Expands a playlist from resource arrays.
  private volatile PlaylistExpander expander;
  
  /**
   * Set on the main thread and read on the worker thread, hence volatile; nothing clears it, so
   * any later load or expand handled by the same instance also ends as cancelled.
   */
  private volatile boolean cancelled;
  
  // Status of the current operation.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  } 

  public Audio199691_PlaylistManager() 
  {
          super("Audio199691_PlaylistManager");
  }
  
  /**
   * Reads the persisted status rather than the field, so it works from any component that has a
   * context.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; valueOf would throw IllegalArgumentException
   * for a value that is not a constant name, but setStatus only ever stores status.name().
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY))
    {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  /**
   * Runs on the main thread for each start request while onHandleIntent may still be busy with an
   * earlier intent, which is what lets a cancel interrupt running work.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      // The loader field is volatile, so the worker thread sees this state change while load is
      // running.
      if (loader != null)
      {
        // Tell the running loader to stop
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        // The cancel instructs the expander to terminate any work it is doing
        expander.cancel();
      }
      // Request that the service stop.
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and if it reaches onHandleIntent it does
    // nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is left alone while status is SAVING, so a save that is being written is not cut
    // short; the expander is cancelled whenever it is running or pending.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
    {
      // Stop the loader unless a save is in progress
      loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      // The cancel instructs the expander to terminate any work it is doing
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) 
  {
    // Intents arrive here one at a time on the worker thread, in the order they were started.
    if (intent != null) 
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        // Set before any work so that isLoadingOrExpanding reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms; zero or a negative value turns
        // off the age check in loadFromFile.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        
        // A null filename gives an ERROR broadcast with no filename extra, while an empty one is
        // put into the extra as "".
        if ((filename == null) || "".equals(filename)) 
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadFromFile(filename, maxAgeMillis);
          // Cancellation is only checked after the load returns, and any of the three sources
          // discards the result, even a playlist that was read.
          if (cancelled ||
              ((loader != null) && loader.isCancelled()) || 
              ((expander != null) && expander.isCancelled())) 
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else 
          {
            // A null result means loadFromFile has already set the reason, such as STALE or
            // NOT_FOUND, and that name is sent in EXTRA_STATUS.
            if (playlist != null) 
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers can fetch it with getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
            else 
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) 
      {
        // Works on currentPlaylist, so a playlist must have been loaded or set beforehand, or the
        // request ends as ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlist != null) 
        {
          final String playlistId = playlist.id;
          // A missing resource extra becomes 0, and getStringArray(0) throws
          // Resources.NotFoundException, which is not caught in this method.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename also passes this check, so the flag is read and savePlaylist later
          // rejects the null name with ERROR_SAVING.
          if (!"".equals(filename)) 
          {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // A cancel that arrived before expansion starts stops the request here, before any
          // resources are read.
          if (cancelled) 
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) 
          {
            final Resources resources = this.getResources();
            if (resources != null) 
            {
              // Stored in the field so that onStartCommand and onDestroy can cancel it while
              // expand is running.
              expander = new PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) 
              {
                String[] tracks = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.album = playlist.album;
                expander.category = playlist.category;
                // The four arrays go in the order files, titles, descriptions, track types, and
                // the built result replaces the playlist being expanded.
                expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                playlist = expandedPlaylist;
              }
              else 
              {
                playlist = null;
              }
            }
            else 
            {
              playlist = null;
            }
          }
          // A cancelled expander wins over a built playlist, so a result produced after a cancel
          // is dropped.
          if ((expander != null) && expander.isCancelled()) 
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) 
          {
            // EXPANDED is set and broadcast before any save, which then moves the status to SAVING
            // and then SAVED or ERROR_SAVING and sends its own broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) 
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcastIntent);
            }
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
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) 
      {
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist ends with
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) 
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Creates a fresh loader in the field so cancel can reach it, then loads synchronously and
   * checks the age of the content. If the loader ends cancelled without failing, no status is set
   * here, null is returned, and the caller reports the cancel.
   */
  private Playlist loadFromFile(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    try 
    {
      loader = new PlaylistLoader();
      
      if (loader != null) 
      {
        // Captured before load, so time spent reading the file does not count toward the content's
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed())
        {
          playlist = null;
          long diff = now -loader.timestamp;
          // With the default 86,400,000 ms, a timestamp two hours old gives diff 7,200,000 and is
          // used; a timestamp later than now gives a negative diff and is treated as stale.
          if ((maxAgeMillis <= 0) || ((diff >= 0) && (diff <= maxAgeMillis)))
          {
            // No maximum age is given or the content is not stale so use it.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            // We really don't want to use stale content
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.isFailed())
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    }
    catch (FileNotFoundException e) 
    {
      playlist = null;
      // This handler must come before the IOException one, because FileNotFoundException is a
      // subclass of it.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) 
    {
      playlist = null;
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }
  
  /**
   * Reports either PLAYLIST_SAVED or ERROR: a successful save returns early, while an invalid
   * argument or an IOException falls through to the error tail.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while status is SAVING is what makes onDestroy leave this save
      // running.
      loader = new PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try 
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e) 
      {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or a failed write; the filename is
    // attached only if it is not null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field feeds this instance's broadcasts, and the preference copy is what getStatus reads.
   * commit writes synchronously, so the new value is stored before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) 
  {
    this.status = status;
    
    // Store the status within shared preferences also so it can be
    // inspected by another component like an Activity.
    SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS is taken from the current status field, so every caller sets the status first;
   * the filename and playlist id extras are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) 
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) 
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
}
