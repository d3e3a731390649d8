/*
 * Runs playlist load, expand and save requests one intent at a time on a worker thread, and keeps
 * the last loaded or expanded playlist in a static field that callers read through
 * getCurrentPlaylist. Each step records its progress through setStatus, which also writes the
 * status to a private SharedPreferences file so that the static getStatus helpers can read it from
 * any context. Results go out as broadcasts: loaded, not loaded, expanded, saved, or an error
 * broadcast that carries the status name. A CANCEL intent is acted on in onStartCommand on the
 * main thread, while another intent may still be running; it marks the loader and expander
 * cancelled, and onHandleIntent reports the cancellation once the current step returns. EXPAND
 * works on the playlist left by an earlier load or by setCurrentPlaylist, and can chain a save.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio199669_PlaylistManager extends IntentService
{

  /**
   * Static, so it is shared by every instance and outlives the service; it is set only by a
   * successful load or expand, or by setCurrentPlaylist, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status passed to setStatus. It is volatile because onStartCommand
   * and onDestroy read state on the main thread while onHandleIntent writes it on the worker
   * thread. broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared here, so every later LOAD or EXPAND handled by the same
   * instance reports a cancellation.
   */
  private volatile boolean cancelRequested;
  /**
   * Held in a field so onStartCommand and onDestroy can cancel the load or save in flight.
   * savePlaylist reuses it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio199669_PlaylistManager()
  {
    super("Audio199669_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null unless the file was read, not cancelled or failed, and young enough. If the
   * loader is cancelled, status stays as the caller left it.
   */
  private Playlist loadPlaylist(String filename, long timeoutMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so the time spent reading does not count toward the
        // age. Example: with the default one-day limit, a timestamp two days old gives STALE and a
        // null return. A timestamp in the future counts as stale. A limit of zero or less turns
        // the age check off.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Check if file has expired
          long fileAge = currentTime - loader.timestamp;
          if (timeoutMillis > 0 && (fileAge < 0 || fileAge > timeoutMillis)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes. It returns UNKNOWN when the key
   * is absent or holds UNKNOWN. A stored name that is not a PlaylistStatus constant makes valueOf
   * throw.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      if (!s.equals(PlaylistStatus.UNKNOWN.name())) {
        status = PlaylistStatus.valueOf(s);
      }
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio199669_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING plus an
   * error broadcast. Only a completed save sets SAVED and sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(intent);
          saved = true;
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so the stored status is in place before any broadcast sent after
   * this call, and a receiver calling getStatus sees it.
   */
  private void setStatus(PlaylistStatus s)
  {
    status = s;
    SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", s.name());
        edit.commit();
      }
    }
  }

  /**
   * The filename and playlist-id extras are added only when they are non-null, so receivers must
   * treat both as optional.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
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
    // The loader is left alone while saving, because savePlaylist reuses this field and marking it
    // cancelled would affect the save.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
        // With no MAX_AGE_MILLISECS extra the limit is one day; passing 0 or a negative value
        // disables the age check in loadPlaylist.
        long timeoutMillis = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, timeoutMillis);
          // Cancellation takes precedence over a loaded result. It is detected through the CANCEL
          // flag or through a cancelled loader or expander, and the expander can be left over from
          // an earlier EXPAND.
          if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is replaced only on success, so a failed or stale load keeps
              // the previous one.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadedIntent);
            }
          }
          else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Here the status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
            // loader was cancelled without an exception.
            notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if ("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          final int filesResId =
              intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId =
              intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId =
              intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId =
              intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename =
              intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
          // A null filename still passes the check, because "".equals(null) is false, so the flag
          // is read from the intent. If that flag is true, savePlaylist later receives null and
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename)
                  ? intent.getBooleanExtra(
                      "com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                  : false;

          Playlist newPlaylist = null;
          // This first check catches a CANCEL that arrived before expansion started. The expander
          // check after the build catches one that arrived during expansion.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.link = playlist.link;
                // The four arrays come from the resource ids in the intent. Metadata is copied
                // from the current playlist so the expanded playlist keeps the same id, name,
                // author, image, description and link.
                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
            // else can't get resources
          }

          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            // EXPANDED is set and broadcast before the optional save, so the stored status then
            // moves on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = newPlaylist;
              expandedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // No playlist has been loaded or set, so the error broadcast carries neither a filename
          // nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      if ("com.mivorio.dev627090.app673933.Audio199669.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
