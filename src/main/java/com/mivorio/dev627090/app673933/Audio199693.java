/*
 * Presents a playable list of audio tracks with a control bar, driving playback through a bound
 * AudioService and download state through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when those need expanding, requested from the
 * Audio199693_PlaylistManager service; its load, expand, save and error broadcasts come back to
 * PlaylistManagerReceiver, and syncPlaylist hands the adopted list to the playback service.
 * onStart binds both services and registers three receivers, and onStop undoes each of these, so
 * the receivers only hear broadcasts between the two. Playback broadcasts and a one-second polling
 * runnable keep the seek bar, times, title and play/pause buttons current, while shuffle and
 * repeat choices persist in shared preferences. A per-track context menu sets ringtones after
 * permission checks, shares, manages downloads and opens a track info dialog fed by background
 * fetch tasks.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev627090.app673933.Playlist.AdvanceReason;
import com.mivorio.dev627090.app673933.Playlist.ExpandMode;
import com.mivorio.dev627090.app673933.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app673933.Playlist.RepeatMode;
import com.mivorio.dev627090.app673933.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons and, through PlaylistAdapter's listener
 * interfaces, receives row taps and builds each row's context menu; the chosen menu entry comes
 * back through onContextItemSelected.
 */
public class Audio199693 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a fetch runs,
     * and showTrackInfo removes it before showing DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean autoPlayEnabled = true;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; playback paths check it
     * for null because the controls can be used before the bind completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack and
     * onStart consult it so they do not bind twice.
     */
    private boolean serviceBound;
    private Audio199693.AudioServiceReceiver audioServiceReceiver;
    private Audio199693.SetRingtoneReceiver setRingtoneReceiver;
    private Audio199693.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created when the cache service connects and cancelled in onStop, so a background pass does
     * not keep running after the screen stops.
     */
    private Audio199693.CacheSyncTask cacheSyncTask;

    /**
     * Set when the cache binding connects; the context menu offers download entries only while it
     * is non-null, and the download and delete actions fall back to starting the service by intent
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigator parentReachabilityChecker = new MivorioActivity.ParentNavigator();

    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info text and scroll offset shown by DIALOG_TRACK_INFO; showTrackInfo fills them, and
     * they pass through the saved instance state so the dialog can be rebuilt with the same text
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it to pick a fetch task and
     * showTrackInfo clears it. When it survives into saved state, onCreate loads the playlist with
     * a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isHtmlChanged with an item's uri to decide whether a live stream's metadata is
     * fetched again; volatile so a write made on another thread is seen by the main thread. It is
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * Whether the resource track lists need expanding by the playlist manager; onCreate uses it to
     * choose between building the list directly and loading it, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView with a connected service, or the next service
     * connection, starts track 0; onCreate resets it to false.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu is not yet created or the refresh entry was
     * removed; showProgressSpinner puts an indeterminate progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is wanted before the menu exists; onCreateOptionsMenu replays it, and it
     * is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it when the playlist comes
     * from expansion.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show its fields; cleared by its OK button or by
     * cancelling, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Ringtone request held across permission dialogs and their results: the menu code 1, 2 or 3
     * here and the track index below, with -1 in both meaning nothing is pending.
     */
    private int pendingType;
    private int pendingTrackIndex;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader playlistSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no value yet; onCreate then stores AppInfo.getAppNameId's result here, and the
     * share text passes it to AppInfo.getAppName.
     */
    int accentColor;
    /**
     * Last text given to the title view, stored even when the view is missing so it can be saved
     * and restored; the receivers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private int toolbarColor;

    private PlayerType playerType;
    private Toast toast;

    /**
     * Tints for the control icons: the active one for buttons and enabled modes, the inactive one
     * for shuffle and repeat when off. Both start at the same value and applyToolbarColors
     * recomputes them.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Keeps onStart from issuing a second bind while one is pending; playTrack sets it when it
     * binds and onStop clears it after unbinding.
     */
    private boolean serviceBindRequested;
    /**
     * Switches for the ringtone, notification, alarm and share context entries and for the pinned
     * share action; the context menu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;

    /**
     * Whether the next blink tick shows the current time; the blink runnable flips it on each
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Flashes the current time while paused: started on the Paused state and on connecting to a
     * paused service, stopped on the other states and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created with the constructing thread's looper; showTrackInfo and onPrepareDialog post dialog
     * work through it, so that work runs after the current call returns.
     */
    private final Handler handler;

    /**
     * Reposts itself one second later while the service reports playing, so the seek bar follows
     * playback; updateSeekBar starts the chain again after it stops.
     */
    private Runnable seekBarUpdater;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int lastRotation;


    /**
     * Sets the defaults the rest of the class relies on: -1 for the pending ringtone request and
     * the accent colour, every menu switch on, and the blink flag false so the first tick hides
     * the time.
     */
    public Audio199693() {
        this.pendingType = -1;
        this.playerType = PlayerType.STREAM;
        this.pendingTrackIndex = -1;
        this.toast = null;
        this.accentColor = -1;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        // Each tick applies the current flag and then flips it: with blinkVisible false the first
        // tick makes the time invisible and sets the flag, so the second tick shows it again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                } 
            }
        }
        );
        this.handler = new Handler();
        // A position of -1 from the service means none is known; the bar then receives that value
        // and the label reads 0:00 instead of a formatted time. Scheduling stops by itself once
        // the service is no longer playing.
        this.seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }  
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekBarUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.lastRotation = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }

    /**
     * Reacts to playback broadcasts only while the service's playlist is this activity's, so
     * playback of another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState playbackState;
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra; both cases drop the broadcast.
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the pause button, resets the bar and time to zero, and
                        // stops any blink with the time left visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            } 
                            // Blanks the title on stop unless it already shows the no_track text,
                            // so a stopped player does not keep naming the last track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads the duration and position again and restarts the
                            // one-second polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE); 
                            } 
                            break;
                        case Paused:
                            // Paused shows the play button and starts flashing the current time.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                           break;
                    } 
                    // Redraws the rows after a state change so the playing row's marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra defaults to 0 when absent, which shows 0:00.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes no_track; a non-empty text arriving while
                    // the service is stopped and the title is not no_track becomes blank. For
                    // example, a stopped service announcing its last track's name leaves the title
                    // empty.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && 
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    } 
                    setTrackTitle(nowPlayingText);
                    
                } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title in place.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            } 
        }
    }

    /**
     * Receives the outcome of the playlist manager service's load, expand and save requests and
     * adopts the playlist the manager holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                RepeatMode savedRepeatMode = loadRepeatMode();
                ShuffleMode savedShuffleMode = loadShuffleMode(); 
                // The manager keeps the loaded list statically; null means nothing to adopt and
                // the broadcast has no effect.
                Playlist currentPlaylist = Audio199693_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Shuffle and repeat from preferences override whatever the stored file held.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(playlist);
                  
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writes the adopted list back through the manager, which also makes it the
                    // manager's current list.
                    savePlaylist();
                  
                    // Only a service already on this list, or on none, receives the new instance,
                    // starting at position 0.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                  
                    updateSeekBar();
                    // A paused service restarts the blink here, since updateSeekBar does not start
                    // it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    } 
                } 
                
            } else if ("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored list came back, so the list is rebuilt from resources.
                expandPlaylist();
                
            } else if ("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load but without saving, since the expand request already
                // asked the manager to save afterwards; the spinner is hidden whether or not a
                // list came back.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode savedRepeatMode = loadRepeatMode();
                ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio199693_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(playlist);
                  
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                  
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                hideProgressSpinner();
              
            } else if ("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
              // No special handling currently required.
              
            } else if ("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs a
                    // reaction here, removing the spinner that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the service's message as a long toast for both the success and the error action;
     * nothing is shown without a message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No special handling currently necessary.
                
            } else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
                // No special handling currently necessary.
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Builds share text from the title, album, artist and year, appending the uri when the item
     * allows sharing it, then wraps the result in the listening_to format. For title "Song", album
     * "A", artist "B" and no year the inner text is "Song (A, B)", followed by a space and the uri
     * if shareable. Without a title the uri alone is used, and a null item formats an empty
     * string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            listeningToText = audioItem.title;
            
            if (listeningToText != null && listeningToText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one detail exists; album leads, then
                // artist, then year, joined by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningToText += " (";
                    if (hasAlbum) {
                        listeningToText += album;
                        if (hasArtist) {
                            listeningToText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                        
                    } else {
                        if (hasArtist) {
                            listeningToText += artist;
                            if (hasYear) {
                                listeningToText += ", " + year;
                            }
                            
                        } else if (hasYear) {
                            listeningToText += year;
                        } 
                    } 
                    listeningToText += ")";
                } 
                
                // The title is non-empty in this branch, so the uri always follows a space.
                if (audioItem.hasShareableUri()) {
                    String sourceAppend = "";
                    if (listeningToText.length() > 0) {
                        sourceAppend += " ";
                    }
                    sourceAppend += audioItem.uri;
                    listeningToText += sourceAppend;
                } 
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningToText = audioItem.uri;
                    
                } else {
                    listeningToText = "";
                } 
            } 
        } 
        listeningToText = getString(R.string.listening_to, new Object[] { listeningToText });
        return listeningToText;
    }
    
    /**
     * Looks the view up on first use; without the view the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Asks the manager to read the stored playlist file, passing maxAgeMillis along; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.action.LOAD", null, this, Audio199693_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199693_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }
    
    /**
     * The manager's current list is set before the service starts so the save writes this
     * activity's list; the outcome arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.action.SAVE", null, this, Audio199693_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199693_playlist.json");
        Audio199693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    
    /**
     * Registers a freshly built list carrying this activity's cache key, modes and owner class
     * with the manager, then sends the four resource arrays for expansion with a save to the same
     * file afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199693_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.cacheKey = "Audio199693/playlist_673933_627090_199693";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();
        Audio199693_PlaylistManager.setCurrentPlaylist(pl);
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199693_track_files);
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199693_track_titles);
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199693_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199693_track_types);
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199693_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showProgressSpinner();
    }

    /**
     * Stores the text first so it survives in saved state even when no title view exists yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler: the
     * progress dialog is removed, the info fields are filled and the info dialog is shown.
     * ShoutcastInfo.empty() is compared by identity, so station details are added only for a
     * different info object.
     */
    void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Audio199693.DIALOG_GETTING_TRACK_INFO);
                    
                    String lineSep = System.getProperty("line.separator");
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // A song title reported by the station goes below the item title after a
                        // blank line; otherwise the item title stands alone.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        } 
                        // Any nonzero status reads as online; the following lines give current and
                        // unique listeners, peak, maximum and bitrate, separated by the platform
                        // line separator.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? 
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + 
                                lineSep + 
                                getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners) }) + 
                                lineSep + 
                                getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(shoutcastInfo.peakListeners) }) + 
                                lineSep + 
                                getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(shoutcastInfo.maxListeners) }) + 
                                lineSep + 
                                getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(shoutcastInfo.bitrate) });
                        
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } 
                    // Artist, album and year are cleared so those sections stay hidden in
                    // onPrepareDialog, and the scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio199693.DIALOG_TRACK_INFO);
                    isHtmlChanged(audioItem.uri);
                }
            });
        } 
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Maps a RingtoneManager type to the label used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel = "";
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return ringtoneTypeLabel;
    }
    
    /**
     * False when either side is null; otherwise Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlayingThisPlaylist = true;
            }
        } 
        return isPlayingThisPlaylist;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so no runtime check is made there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }
    
    /**
     * Keeps the request in the pending fields, then asks whether to open the system write settings
     * screen for this package with request code 50, which onActivityResult handles. Declining or
     * cancelling resets both fields to -1.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(rationale, positiveListener, cancelListener);
    }
    
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        
        // Devices without a phone radio report PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE marks
        // a device without it.
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return hasTelephony;
    }

    /**
     * ringtoneType is the menu code 1, 2 or 3 and doubles as the permission request code, so
     * onRequestPermissionsResult can tell the type. Without storage permission it shows a
     * rationale dialog first or requests directly, leaving the pending fields set for the result;
     * with permission it runs at once and clears them.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio199693.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        } 
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(rationale, positiveListener, cancelListener);
                
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);  
            } 
            
        } else {
            // Codes are mapped rather than passed through: code 3 becomes TYPE_ALARM, whose value
            // is 4. Any other code does nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }  
    }

 
    /**
     * Requires mounted external storage and a valid index; live streams, and ringtones on devices
     * without telephony, are refused with a toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeLabel(type) });
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    } 
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } 
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } 
        } else {
            int toastText = R.string.unable_to_set_no_external_storage;
            String toastString = getString(toastText, new Object[] { getRingtoneTypeLabel(type) });
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
        } 
    }
  
    /**
     * Looks the bar up again on each call because onStop drops it. The bar is enabled only while
     * the service plays this list; then the maximum becomes the duration, progress and both time
     * labels are set (0:00 for -1), polling restarts if playing, and a listener forwards user
     * drags to seekTo. A null title view is refilled from the service, which is how playTrack's
     * reset of that view takes effect.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } 
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    } 
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the polling's setProgress calls do not loop
                        // back into the service; the label follows the drag even when the service
                        // has moved to another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            } 
                            setCurrentTimeText(TimeFormatter.format(progress));
                        } 
                    }
                    
                    @Override public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    } 
                    
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }
                }
                );
                // The buttons follow the service state each time the bar is refreshed.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
                
            } else {
                seekBar.setEnabled(false);
            }
        } 
    }
    
    /**
     * Before the menu exists the request is remembered in progressPending and onCreateOptionsMenu
     * applies it.
     */
    private void showProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
            
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Clears the pending flag too, so an earlier request is not replayed by a later menu creation.
     */
    private void hideProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }
    
    /**
     * The pause button shows only when the service is playing and its list is this one; otherwise
     * play shows. Both views are found lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else { 
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The activity's list is reshuffled when shuffle is chosen; the service's list is reshuffled
     * too unless it already has the same order as the activity's, so a shared order is kept rather
     * than shuffled a second time. The mode name is committed synchronously under PLAYLIST_MODE.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } 
        } 
        
        // This local shadows the field: below, playlist is the service's list and this.playlist
        // the activity's.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } 
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                } 
            } 
        } 
        
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            } 
        } 
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        } 
    }
    
    /**
     * Updates the service, the activity's list and the icon, then commits the mode name under
     * REPEAT_MODE in the same preference file that shuffle uses.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            } 
        } 
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        } 
    }
    
    /**
     * Reads the mode saved by applyShuffleMode, defaulting to SEQUENTIAL. valueOf throws for an
     * unknown stored name and never returns null, so the fallbacks to the playlist, the service
     * and SEQUENTIAL apply only when no preferences object is returned.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } 
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
                
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
                
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            } 
        } 
        return shuffleMode;
    }
    
    /**
     * Same scheme for repeat, defaulting to OFF when nothing is stored.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } 
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
                
            } else {
                repeatMode = RepeatMode.OFF;
            } 
        } 
        return repeatMode;
    }
    
    /**
     * Marks the index as current, then asks the service to play it by intent with a TRACK_INDEX
     * extra; without a service reference or an adapter item at that index nothing is sent. It
     * binds when not yet bound, otherwise refreshes the seek bar at once, and dropping the title
     * view makes that refresh rewrite the title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        } 
        
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
                startIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
                startService(startIntent);
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else this.updateSeekBar();
            }
        }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by its which argument;
     * cancellation goes to cancelListener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
       android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
       builder.setMessage(rationale);
       builder.setPositiveButton(android.R.string.ok, positiveListener);
       builder.setNegativeButton(android.R.string.cancel, positiveListener);
       builder.setOnCancelListener(cancelListener);
       builder.create().show();      
    }

    // Binds the playlist to the list and scrolls to the saved list position.
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only handed the new list afterwards,
            // keeping the existing row views.
            boolean needsInitialization = recyclerView.getAdapter() == null;
            if (needsInitialization) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio199693));
                
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                } 
            } 
            // Scrolls to the row saved by savePlaylistPosition in this activity's own preference
            // file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                } 
            } 
            // With needsRefresh set, track 0 starts when the service is stopped, or paused on
            // another list; the flag is cleared either way once a service and list exist.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean sameAsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsLoaded)) {
                    playTrack(0);
                }
                needsRefresh = false;
            } 
        } 
    }
    
    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the list's
     * player state and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    } 
                    editor.commit();
                } 
            } 
        } 
    }
    
    /**
     * Reuses one Toast so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Shuffle keeps the current drawable and takes the active tint; sequential restores the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * One-track swaps in the repeat-one drawable; all-tracks and off share the plain repeat
     * drawable and differ by active versus inactive tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)Audio199693.this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(Audio199693.this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(com.mivorio.dev627090.app673933.ThemeUtils.resolveColor(Audio199693.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(Audio199693.this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(Audio199693.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            } 
        }
    }

    /**
     * -1 means no colour is known, so the active colour is taken from the text colour of the
     * toolbar theme; if that theme attribute does not resolve, the previous active colour stays.
     * The inactive colour starts equal and becomes the theme's secondary text colour derived from
     * the active one, then both are applied to the bar's buttons, labels and indicators.
     */
    private void applyToolbarColors(int color) {

        if (color == -1) {
            int resolvedId = com.mivorio.dev627090.app673933.ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolvedId != 0) {
                this.activeColor = com.mivorio.dev627090.app673933.ThemeUtils.getTextColor(
                        com.mivorio.dev627090.app673933.ThemeUtils.getThemedContext(this, resolvedId));
            } 
        } else {
            this.activeColor = color;
        } 
        this.inactiveColor = this.activeColor;
        
        int resolvedId = com.mivorio.dev627090.app673933.ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolvedId != 0) {
            this.inactiveColor = com.mivorio.dev627090.app673933.ThemeUtils.getSecondaryTextColor(
                    com.mivorio.dev627090.app673933.ThemeUtils.getThemedContext(this, resolvedId), 
                        this.activeColor);
        } 
        
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        } 
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        } 
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        } 
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        } 
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        } 
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Shuffle and repeat start with the inactive tint; updateShuffleIcon and
            // updateRepeatIcon switch them to active when a mode is on.
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        } 
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        } 
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        } 
    }

    /**
     * True for a non-null value that differs from lastErrorHtml; while lastErrorHtml is null, any
     * non-null value counts as changed.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }
    
    /**
     * Paints the control bar with the toolbar colour unless it is -1, and retints the controls
     * with the accent colour, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout bottomBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }
    
    /**
     * Hands newPlaylist to the service and carries the service's current track across. Both shown
     * callers store newPlaylist in the field first, so the matches check compares the service's
     * list with the new one. A service list that neither matches nor is the same playlist is left
     * alone and nothing is handed over; with no service list the new one goes over directly.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the now playing track over into the new list.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only when it points at the item the service is
                    // actually playing. For example, with index -1 the current item is looked up
                    // in the new list, then by uri if the item itself is absent; with no current
                    // item the index stays -1.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Try to at least match up based on URIs.
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Only a valid index is applied, so a track not found in the new list leaves
                    // that list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the live playback state into the list so rows show the right marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connection the service comes from the binder's reference, and the bar, blink and icons
     * are brought in line with it. A service with no list or an empty one receives this list
     * without autoplay; one holding the same playlist has its instance adopted, so activity,
     * adapter and service share one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            AudioService boundService = (AudioService)binder.serviceRef.get();
            audioService = boundService;
            serviceBound = true;
            
            updateSeekBar();
            // A paused service gets the blinking time at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                } 
            } 
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Nothing is playing, so start with the playlist
                    // from the activity.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } 
                // A refresh requested before the bind completed starts track 0 now.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                } 
            }
            ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }
        
        // Only the flag changes; audioService keeps its last value until onDestroy.
        @Override public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
    /**
     * On connection hands the cache service the cache data file name and starts a sync pass;
     * disconnecting drops the playlist snapshot.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.playItem("Audio199693_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199693.this;
            cacheSyncTask.execute();
        }
        
        @Override public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistSnapshot = null;
        }
    };
    
    /**
     * Reconciles cache entries with the current playlist and playback off the main thread,
     * returning whether any entry changed so onPostExecute can redraw the list. It reads the
     * activity's fields directly and checks isCancelled between items, so onStop's cancel ends a
     * pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199693 activity;
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed = false;
            boolean deleteExcessCacheEnabled;
            boolean downloadCacheEnabled;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass; a change made during a pass takes effect
                // on the next one.
                deleteExcessCacheEnabled = CachePrefs.isCachingEnabled();
                downloadCacheEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another list is playing, rows are compared with AudioItem.empty()
                    // instead of the playing item.
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    } 
                    
                    int i = 0;
                    int size = activity.playlist.size();
                    while (i < size && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded loses that mark unless CachePrefs
                                // reports caching enabled and its file exists at the service's
                                // path for a non-empty uri; for example, with caching disabled
                                // each downloaded entry in the list is unmarked.
                                if (cacheItem.downloaded && !(deleteExcessCacheEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(activity.audioCacheService.getFilePath(uri))).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }  
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries restart only when auto download is on and the
                                // item is downloadable and not a live stream.
                                if (downloadCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    // Restart a queued download.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Mark the item stopped when it isn't the current track.
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } 
                            // The current row's mark follows the service: streaming, playing or
                            // paused; a stopped service leaves the mark as it is.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                        
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    } 
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                } 
                            } 
                        } 
                        i++;
                    } 
                } else {
                    // Without a playback service only the downloaded marks are checked.
                    int i = 0;
                    int size = activity.playlist.size();
                    while (i < size && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(deleteExcessCacheEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(activity.audioCacheService.getFilePath(uri))).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                } 
                            } 
                        } 
                        i++;
                    } 
                } 
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } 
            // Boxed as the AsyncTask result that onPostExecute unboxes.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean contentChanged = (Boolean)result;
            // A cancelled pass leaves the list untouched.
            if (!isCancelled() && contentChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is asked for the "material" flavour.
        String flavor = "material";
        boolean reachable = parentReachabilityChecker.isReachable(this, flavor);
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
  public String[] getParentClassNamesArray() {
      // Candidate parent activity class names come from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request 50 returns from the write settings screen; permission is checked afresh rather
      // than read from resultCode, and the pending ringtone request either resumes or is dropped.
      switch (requestCode) {
          case 50:
              if (canWriteSettings()) {
                  if (pendingType != -1 && pendingTrackIndex != -1) {
                      setRingtoneWithPermission(pendingType, pendingTrackIndex);
                  } 
              } else {
                  pendingType = -1;
                  pendingTrackIndex = -1;
              } 
              break;
      } 
      super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }
  
  @Override
  public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0) {
          playTrack(position);
      }
  }
  
  /**
   * Each entry's group id names the action and its item id carries the track index, which
   * onContextItemSelected decodes. The ringtone entry needs telephony, and download entries appear
   * only for downloadable items while the cache service is bound: cancel for queued or
   * downloading, delete when cached, otherwise download and prefetch.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
              menu.setHeaderTitle(audioItem.title);
              menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
          } else {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
          }
          if (ringtoneMenuEnabled && hasTelephony()) {
              menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
          }
          if (notificationMenuEnabled) {
              menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
          }
          if (alarmMenuEnabled) {
              menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
          }
          if (shareMenuEnabled) {
              menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
          }
          if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null) {
              CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
              if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                  menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
              } else if (audioCacheService.isCached(audioItem.uri)) {
                  menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
              } else {
                  menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                  menu.add(11, trackIndex, 0, R.string.audio_context_menu_prefetch);
              }
          }
      }
  }
  
  /**
   * Control bar clicks; play, pause and stop reach the service as intents built from its own
   * action names.
   */
  @Override
  public void onClick(View v) {
      if (v != null) {
          int viewId = v.getId();
          if (viewId == R.id.play) {
              if (audioService != null) {
                  // Play hands this list to the service and starts its current index, or 0 without
                  // a list, sending player type 0 along.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
                  int trackIndex = 0;
                  if (playlist != null) {
                      trackIndex = playlist.getCurrentIndex();
                  } 
                  startIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", trackIndex);
                  startIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                  startService(startIntent);
              } 
              
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
              
        } else if (viewId == R.id.stop) {
              if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
              }
            
          } else if (viewId == R.id.prev) {
              // When the service plays this list, the service moves to the previous track;
              // otherwise only the activity's current index moves and the rows are redrawn.
              boolean playingThisPlaylist = isPlayingThisPlaylist();
              if (playingThisPlaylist) {
                  Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(prevIntent);
              } else {
                  if (playlist != null) {
                      playlist.previous();
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                      
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  } 
              } 
              
        } else if (viewId == R.id.next) {
              // Same split as previous, with a manual advance on the activity's list.
              boolean playingThisPlaylist = isPlayingThisPlaylist();
              if (playingThisPlaylist) {
                  Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(nextIntent);
                  
              } else {
                  if (playlist != null) {
                      playlist.advance(AdvanceReason.MANUAL);
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                      
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }
              
        } else if (viewId == R.id.indicator_shuffle) {
              // Toggles against the stored mode, not the icon's appearance.
              ShuffleMode shuffleMode = loadShuffleMode();
              if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                  applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  
              } else {
                  applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
              }
              
        } else if (viewId == R.id.indicator_repeat) {
              RepeatMode repeatMode = loadRepeatMode();
              // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
              switch (repeatMode) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                  break;
              } 
          }
      } 
  }

    /**
     * Item id -1 marks an entry without a track index and goes to the base class, as do unknown
     * group ids.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        String shareText;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Ringtone entries check WRITE_SETTINGS first; storage permission is handled
                // inside setRingtoneWithPermission.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                            
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                    
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                            
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                    
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                            
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                    
                case 4:
                    // Shares the built text, or the app name in the listening_to format when that
                    // text is empty; no intent is sent when the list or the item is missing.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                shareText = buildListeningText(item1);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, com.mivorio.dev627090.app673933.AppInfo.getAppName(this, this.accentColor));
                                    
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } 
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } 
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } 
                    } 
                    break;
                    
                case 6:
                    // Stores the item and shows the progress dialog; onPrepareDialog then starts
                    // the fetch that later opens the info dialog.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            boolean isStream = item2.type.isLiveStream();
                            pendingTrackInfoItem = item2;
                            showDialog(Audio199693.DIALOG_GETTING_TRACK_INFO);
                        } 
                    } 
                    break;
                    
                case 11:
                    // Prefetch and download differ in startDownload's last argument, which the
                    // AUTOPLAY extra mirrors when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable()) {
                            if (!cacheItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(cacheItem.uri, false, true);
                                } else {
                                    // Ask the cache service by intent while it isn't bound.
                                    Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                    
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable()) {
                            if (!cacheItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(cacheItem.uri, false, false);
                                } else {
                                    // Ask the cache service by intent while it isn't bound.
                                    Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                    
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                    
                case 14:
                    // Both group ids start the chosen track.
                    playTrack(trackIndex);
                    break;
                    
                case 15:
                    playTrack(trackIndex);
                    break;
                    
                case 16:
                    // Pause and stop act only when the chosen track is the current one of the list
                    // the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        } 
                    } 
                    break;
                    
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        } 
                    } 
                    break;
                    
                case 18:
                    // Resetting the playing track also seeks to 0; any other track only has its
                    // cached progress cleared, which needs the cache service. Rows are redrawn
                    // when a reset happened.
                    if (audioService != null && playlist != null) {
                        boolean resetProgress = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            resetProgress = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            resetProgress = true;
                        } 
                        if (resetProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } 
                    } 
                    break;
                    
                case 19:
                    // Deletes the cached copy directly when bound, otherwise by intent.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cacheItem.uri);
                            } else {
                                // Ask the cache service by intent while it isn't bound.
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            } 
        } else {
            handled = super.onContextItemSelected(item);
        } 
        return handled;
    }
  
  /**
   * Wires the controls, restores dialog and status state, then either builds the playlist from
   * resources or starts a load, leaving binding and receiver registration to onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initialize the toolbar title.
    setToolbarTitle(R.string.Audio199693_activity_title);

    // setInflatedId(NO_ID) lets the inflated control bar keep the id from its own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        View inflatedView = stub.inflate();
        if (inflatedView == null) {
            stub.setVisibility(View.GONE);
        }
    }
    
    if (this.playButton == null) {
        this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
        this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
        this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
        this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
        prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
        nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
        shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
        repeatButton.setOnClickListener(this);
    }
    
    // The layout must supply R.id.recycler; setHasFixedSize tells the list that adapter changes do
    // not alter its own size.
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    // Replaces the -1 default with the value from AppInfo.getAppNameId.
    if (accentColor == -1) {
        accentColor = com.mivorio.dev627090.app673933.AppInfo.getAppNameId(this);
    }
    
    // Restore the track info dialog and playlist state.
    boolean delaySync = false;
    // A fetch in progress when state was saved sets delaySync, which forces a fresh load below.
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastErrorHtml = savedInstanceState.getString("LastBad7Html");
        pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingTrackInfoItem != null) {
            delaySync = true;
        } 
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
            setTrackTitle(statusText);
        }
        
        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    needsRefresh = false;
    
    // When the manager is idle, a list that needs no expansion is built synchronously from the
    // four resource arrays and shown; otherwise a load starts and the refresh action is enabled.
    // When it is busy no new request is made: a fresh start only recomputes the flags, and a
    // running expansion gets the spinner.
    if (!Audio199693_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio199693_track_types, R.array.Audio199693_track_files);
        if (!playlistExpandable) {
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.cacheKey = "Audio199693/playlist_673933_627090_199693";
            PlaylistExpander trackExpander = expander.addTracks(this, 
                    R.array.Audio199693_track_files, 
                    R.array.Audio199693_track_titles, 
                    R.array.Audio199693_track_descriptions,
                    R.array.Audio199693_track_types);
            trackExpander.expandMode = ExpandMode.AUTOMATIC;
            trackExpander.shuffleMode = loadShuffleMode();
            trackExpander.repeatMode = loadRepeatMode();
            trackExpander.ownerClassName = getClass().getName();
            playlist = trackExpander.build();
           
            refreshPlaylistView();
          
        } else {
            // The refresh entry is kept because this list can be expanded again on demand.
            needRefreshAction = true;
          
            // Initiate a load which will trigger an expansion if needed.
            long maxAgeMillis = showingTrackInfo || delaySync ? 0L : DateUtils.DAY_IN_MILLIS;
            // A maximum age of 0 is used while the info dialog is showing or a fetch was pending;
            // otherwise one day.
            loadPlaylist(maxAgeMillis);
        }
        
    } else {
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199693_track_types, R.array.Audio199693_track_files);
            needRefreshAction = playlistExpandable;
        }
        if (Audio199693_PlaylistManager.isExpanding(this)) {
            showProgressSpinner();
        } 
    }
    
    int streamingMode = AudioManager.STREAM_MUSIC;
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(streamingMode);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    com.mivorio.dev627090.app673933.AdManager.attach(this, contentAdLayout);
    
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
        // The rotation stays -1 when no display is returned.
        lastRotation = display.getRotation();
    }
    
    // No proper color is known yet.
    applyToolbarColors(-1);
  }

  /**
   * DIALOG_TRACK_INFO is an alert wrapping trackInfoView whose OK and cancel clear
   * showingTrackInfo; DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
   * stops the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      ProgressDialog progressDialog;
      switch (id) {
          case Audio199693.DIALOG_TRACK_INFO:
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
              builder.setCancelable(true);
              builder.setView(trackInfoView);
              builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                      showingTrackInfo = false;
                  }
              });
              builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                  }
              });
              dialog = builder.create();
              break;
           
          case Audio199693.DIALOG_GETTING_TRACK_INFO:
              progressDialog = new ProgressDialog(this);
              dialog = progressDialog;
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      // With no task running, cancelling leaves the pending item and the dialog
                      // state as they are.
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingTrackInfoItem = null;
                          removeDialog(Audio199693.DIALOG_GETTING_TRACK_INFO);
                      } 
                  }
              });
              break;
           
          default:
              dialog = super.onCreateDialog(id);
      } 
      return dialog;
  }
  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // Don't use OverFlow for share.
      if (shareMenuVisible) {
          // Share stays pinned to the action bar when visible; the refresh entry survives only
          // with needRefreshAction and then receives any spinner requested earlier.
          MenuItem menuItem = menu.findItem(R.id.share);
          if (menuItem != null) {
              menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              if (menuItem != null) {
                  menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  menuItem.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
      } else {
          // Hide the entire menu item (including the overflow menu entry).
          menu.removeItem(R.id.share);
      }
      
      if (needRefreshAction) {
          refreshMenuItem = menu.findItem(R.id.refresh);
          if (progressPending) {
              showProgressSpinner();
          } 
          
      } else {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      // Stops the blink, cancels any fetch and drops the pending item and the service reference.
      if (blinkTimer != null) {
          blinkTimer.stop();
      }
      
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Repeat choices need a playlist; shuffle choices leave handled false so the base class also
      // sees them; refresh saves the scroll position before expanding so the rebuilt list scrolls
      // back to it.
      boolean handled = false;
      switch(item.getItemId()) {
          case R.id.repeat_mode_off:
              if (playlist != null) {
                  applyRepeatMode(RepeatMode.OFF, null);
                  handled = true;
              } 
              break;
              
          case R.id.repeat_mode_single:
              if (playlist != null) {
                  applyRepeatMode(RepeatMode.ONE_TRACK, null);
                  handled = true;
              } 
              break;
              
          case R.id.repeat_mode_all:
              if (playlist != null) {
                  applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                  handled = true;
              } 
              break;
              
          case R.id.goto_current_track:
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              handled = true;
              break;
              
          case R.id.stop:
              if (audioService != null) {
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              } 
              handled = true;
              break;

          case R.id.refresh:
              savePlaylistPosition();
              expandPlaylist();
              handled = true;
              break;
              
          case R.id.shuffle_mode_on:
              applyShuffleMode(ShuffleMode.SHUFFLE, null);
              break;
              
          case R.id.shuffle_mode_off:
              applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
              break;
              
          case R.id.share:
              String listeningToText = "";
              // Without a playing track the share text comes from the list's current item;
              // otherwise from the service's now-playing text, unless it is no_track, followed by
              // the item's uri when shareable. An empty result falls back to the app name.
              if (audioService == null || !audioService.hasTrack()) { 
                  if (playlist != null && playlist.getCurrentIndex() != -1) {
                      AudioItem audioItem = playlist.getCurrentItem();
                      listeningToText = buildListeningText(audioItem);
                  } 
              } else {
                  String currentTitle = audioService.getNowPlayingText();
                  if (currentTitle != null && currentTitle.length() > 0 && 
                           !currentTitle.equals(getString(R.string.no_track))) {
                      listeningToText = getString(R.string.listening_to, new Object[] { currentTitle });
                  } 
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null && audioItem.hasShareableUri()) {
                      String sourceAppend = "";
                      if (listeningToText.length() > 0) {
                          sourceAppend += " ";
                      }
                      sourceAppend += audioItem.uri;
                      listeningToText += sourceAppend;
                  } 
              } 
              if (listeningToText.length() == 0) {
                  listeningToText = getString(R.string.listening_to, new Object[] { com.mivorio.dev627090.app673933.AppInfo.getAppName(this, this.accentColor) });
              } 
              Intent textIntent = new Intent(Intent.ACTION_SEND);
              textIntent.setType("text/plain");
              textIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
              startActivity(textIntent);
              handled = true;
              break;
      } 
      return handled || super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      // Saves the scroll position each time the screen leaves the foreground; refreshPlaylistView
      // scrolls back to it.
      savePlaylistPosition();
      this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Fills the info dialog each time it is shown, but only while showingTrackInfo is set. The
      // artist, album, year, station and description sections each show their heading, rule and
      // text only when the text is non-empty, and hide all three otherwise.
      if (id == Audio199693.DIALOG_TRACK_INFO) {
          TextView textView;
          if (this.showingTrackInfo) {
              if (trackInfoView != null) {
                  textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                  if (textView != null) {
                      // A missing or empty title shows the track_has_no_title text instead.
                      if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                          textView.setText(trackInfoTitle);
                          
                      } else {
                          textView.setText(getString(R.string.track_has_no_title));
                      }
                  }
                  
                  View heading = trackInfoView.findViewById(R.id.artist_heading);
                  View line = trackInfoView.findViewById(R.id.artist_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoArtist);
                          textView.setVisibility(View.VISIBLE);
                      }
                      
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }
                  
                  heading = trackInfoView.findViewById(R.id.album_heading);
                  line = trackInfoView.findViewById(R.id.album_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoAlbum);
                          textView.setVisibility(View.VISIBLE);
                      }
                      
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }
                  
                  heading = trackInfoView.findViewById(R.id.year_heading);
                  line = trackInfoView.findViewById(R.id.year_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoYear);
                          textView.setVisibility(View.VISIBLE);
                      }
                      
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }
                  
                  
                  heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  line = trackInfoView.findViewById(R.id.shoutcast_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoShoutcast);
                          textView.setVisibility(View.VISIBLE);
                      }
                      
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }
                  
                  
                  heading = trackInfoView.findViewById(R.id.description_heading);
                  line = trackInfoView.findViewById(R.id.description_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoDescription);
                          textView.setVisibility(View.VISIBLE);
                          ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                          if (sv != null) {
                              // Scrolling is posted so it runs after the new text is laid out,
                              // restoring the offset kept across recreation.
                              sv.post(new Runnable() {
                                  @Override
                                  public final void run() {
                                      sv.scrollTo(0, trackInfoScrollY);
                                  }
                              });
                          }
                      }
                      
                  } else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }
              }
          }
      } else if (id == Audio199693.DIALOG_GETTING_TRACK_INFO) {
          // Chooses the fetch: a live stream whose uri differs from lastErrorHtml gets
          // MetadataFetchTask, otherwise it shows empty station info at once; an asset gets
          // AssetInfoTask on its file descriptor; anything else gets RemoteInfoTask on its uri.
          // Each task reports through a listener given this activity and the item.
          AudioItem audioItem = pendingTrackInfoItem;
          if (audioItem != null) {
              if (audioItem.type.isLiveStream()) {
                  if (isHtmlChanged(audioItem.uri)) {
                      pendingTrackInfoItem = audioItem;
                      Audio199693_ResultListener listener = new Audio199693_ResultListener(this, audioItem);
                      MetadataFetchTask task = new MetadataFetchTask(listener);
                      trackInfoTask = task;
                      task.execute(audioItem.uri);
                      
                  } else {
                      showTrackInfo(audioItem, ShoutcastInfo.empty());
                  }
                  
              } else {
                  // Station and stream details are not available.
                  pendingTrackInfoItem = audioItem;
                  Audio199693_TrackInfoListener listener = new Audio199693_TrackInfoListener(this, audioItem);
                  if (audioItem.isAsset()) {
                      AssetInfoTask task = new AssetInfoTask(listener);
                      trackInfoTask = task;
                      try {
                          AssetFileDescriptor afd;
                          String fileName = audioItem.uri;
                          String folder = (playlist != null) ? playlist.folder : null;
                          // Assets sit under the playlist folder when one is set, so "t.mp3" in
                          // folder "f" opens "f/t.mp3".
                          if (folder != null && !"".equals(folder)) {
                              fileName = folder + "/" + fileName;
                          }
                          afd = getAssets().openFd(fileName);
                          task.execute(afd);
                          
                      } catch (IOException e) {
                          // A missing asset clears the fetch state and posts removal of the
                          // progress dialog.
                          e.printStackTrace();
                          trackInfoTask = null;
                          pendingTrackInfoItem = null;
                          if (handler != null) {
                              handler.post(new Runnable() {
                                  @Override
                                  public final void run() {
                                      removeDialog(Audio199693.DIALOG_GETTING_TRACK_INFO);
                                  }
                              });
                          } 
                      } 
                      
                  } else {
                      RemoteInfoTask task = new RemoteInfoTask(listener);
                      trackInfoTask = task;
                      task.execute(audioItem.uri);
                  } 
              } 
              
          } else if (handler != null) {
              // With no pending item there is nothing to fetch, so the progress dialog is removed.
              handler.post(new Runnable() {
                  @Override
                  public final void run() {
                      removeDialog(Audio199693.DIALOG_GETTING_TRACK_INFO);
                  }
              });
          } 
      }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes before the menu
        // opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            } 
        } 
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                } 
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            } 
        } 
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu codes used by setRingtoneWithPermission; a grant runs
        // the matching type, for example code 2 yields TYPE_NOTIFICATION. The pending request is
        // cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } 
        pendingType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable lists are refreshed on return: an EXPANDED status expands again and
        // SAVED reloads with a one-day maximum age; ads refresh first.
        if (playlistExpandable) {
            com.mivorio.dev627090.app673933.AdManager.refresh();
            PlaylistStatus playlistStatus = Audio199693_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a restart for a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The pending item is written only when set, so onCreate can tell a running fetch from
        // none.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        } 
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise it is not
        // written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } 
        } 
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the cache service, binds the playback service with a START action intent, and
     * registers the three receivers, each step guarded so a repeated onStart does not bind or
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        IntentFilter filter;
        
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
      
        // Start the audio service (or reuses an existing one if possible).
        if (!serviceBound) {
            // serviceBindRequested stops a second bind while the first is still connecting.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent serviceIntent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver= new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199693.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the bar up to date with whatever an already bound service reports.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
      // Undoes onStart step by step and saves an expandable list unless the manager is already
      // saving or expanding.
      super.onStop();

      if (cacheServiceBound) {
          unbindService(cacheServiceConnection);
          cacheServiceBound = false;
      }

    if (playlistExpandable) {
        if (!Audio199693_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
      }
    // The sync pass is cancelled; its loop checks cancellation between items.
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
      }
    if (serviceBound) {
        unbindService(audioServiceConnection);
        serviceBound = false;
        serviceBindRequested = false;
      }
    if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
      }
    if (setRingtoneReceiver != null) {
        unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    // Dropped so the next start looks the views up again.
    trackTitleView = null;
    seekBar = null;

    // Removes any spinner and clears its pending flag.
    hideProgressSpinner();
  }

}
