/*
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * keeping the shared result in the static currentPlaylist. Each step records a PlaylistStatus both
 * in memory and in private SharedPreferences, so static helpers can query it through any
 * ContextWrapper. Outcomes go out as broadcasts carrying the filename, playlist id or status name.
 * A CANCEL intent is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks once loading or expansion returns. EXPAND can end by passing the expanded playlist
 * to savePlaylist.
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

public class Audio199646_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by getCurrentPlaylist/setCurrentPlaylist. A successful LOAD or
   * EXPAND replaces it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread. The same holds for the loader, expander and status fields below.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the status that setStatus also persists. broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast read their status extra from this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio199646_PlaylistManager() {
    super("Audio199646_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is missing, unreadable or stale, or when the load is cancelled or
   * fails. A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is taken before loading, so age counts from when the load began.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
          // Example: with the default max age of 86,400,000 ms, a playlist saved 90,000,000 ms
          // earlier is over the limit and gives STALE with a null result. A timestamp in the
          // future makes the age negative, which is also STALE.
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a saved playlist of any age
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the value that setStatus writes to the same preferences file and key. It gives UNKNOWN
   * when the key has never been written.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager", MODE_PRIVATE);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException from save lands in the same place. Only a completed
   * save broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        if (false)
          throw new IOException();
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a getStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the current field, so callers set the status first. The filename
   * and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  /**
   * This helper and the two below read the persisted status rather than the field, so they work
   * from any component without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader is cancelled only when no save is under way, so an unfinished save is not
    // interrupted. The expander is cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Set only on the EXPAND path, when the intent asks for a save and a filename is given.
    boolean saveAfterExpanding = false;
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the maximum age is one day.
        long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
          // A CANCEL that arrived during the load, or a cancelled loader or expander, discards the
          // result and reports CANCELLED_LOADING. loadPlaylist always replaces the loader, so here
          // it is the loader from this request.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
              }
            } else {
              // A null result reaches this branch with the status that loadPlaylist set (STALE,
              // NOT_FOUND or ERROR_LOADING), and that status name goes into the broadcast.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoadedIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A missing or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The local copy is used for the rest of the expansion. origPlaylistId keeps the id for
        // the error broadcasts below.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String origPlaylistId = playlist.id;
          // An absent extra gives resource id 0. The four ids name the string arrays read further
          // down.
          int filesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so savePlaylist then reports ERROR_SAVING instead of
          // writing.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist = null;
          // A CANCEL received before expansion starts ends the request here, without creating an
          // expander.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = playlist.description;
                this.expander.category = playlist.category;
                this.expander.author = playlist.author;
                this.expander.copyright = playlist.copyright;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result. A playlist built while a cancel arrived is
          // discarded, and currentPlaylist stays unchanged.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // As with loading, the new playlist is stored before the broadcast goes out.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // The status then moves from EXPANDED to SAVING, and ends as SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Reached when no Resources were available and so nothing was built.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, origPlaylistId);
          }
        } else {
          // With no current playlist there is no id to report, so both extras are left out.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.SAVE".equals(action)) {
        // The saved playlist is whatever currentPlaylist holds now. If that is null, savePlaylist
        // turns SAVING into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, so a CANCEL takes
    // effect while a LOAD or EXPAND is still busy on the worker. The super call still queues the
    // CANCEL intent, and onHandleIntent does nothing with it.
    if ((intent != null) && ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
