/*
 * Shows a list of tracks built from resource arrays, with play, pause, previous, next, seek,
 * shuffle and repeat controls, and hands the actual playback to a bound AudioService and the
 * download bookkeeping to a bound AudioCacheService. The playlist is either built directly in
 * onCreate or, when Playlist.isExpandable says so, requested from the Audio199677_PlaylistManager
 * service, which answers with broadcasts that replace the playlist here and push it to the player.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes each of
 * these steps, so the UI only follows the service between those two calls. Row context menus set
 * ringtones through a permission chain (write settings, then storage, then SetRingtoneService),
 * share text, manage downloads, and open a track info dialog filled by background tasks. Shuffle
 * and repeat choices are stored in shared preferences and applied to both the local and the
 * service playlist.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and row taps and row context menu
 * creation from PlaylistAdapter through the two listener interfaces.
 */
public class Audio199677 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Starts at -1, which onCreate treats as unresolved and replaces with AppInfo.getAppNameId;
     * the share actions pass it to AppInfo.getAppName when no track text is available.
     */
    int themeIndex = -1;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; set by showTrackInfo,
     * cleared by the dialog's OK button and its cancel, and saved under "ShowingTrackInfo" so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Static, so every instance of this activity shares one navigator; isParentReachable asks it
     * whether the parent can be reached with the "material" argument.
     */
    private static MivorioActivity.ParentNavigator appInfo = new MivorioActivity.ParentNavigator();

    /**
     * The activity's own playlist; it can be replaced by the service's instance when both describe
     * the same playlist, or by a list loaded or expanded by the playlist manager.
     */
    private Playlist playlist;
    private static boolean firstRun = true;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission
     * request is in flight, and -1 when nothing is pending; it is also used as the request code
     * for the storage permission.
     */
    private int pendingPermissionType = -1;
    /**
     * Despite its name, this holds the playlist position of the track chosen in the context menu,
     * set alongside pendingPermissionType and reset to -1 whenever the request finishes, is
     * refused or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    /**
     * Set when the cache service connects and cancelled and cleared in onStop, so at most one sync
     * task is referenced at a time.
     */
    private BackgroundCacheSyncTask cacheTask;
    /**
     * Compared by hasNewHtml with a stream URI to decide whether stream metadata should be fetched
     * again; it is restored from and saved to the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Toast toast = null;
    /**
     * Both colors start as a translucent white and are replaced by applyToolbarTheme; accentColor
     * marks active controls and controlColor marks inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBindRequested stops
     * onStart from binding a second time while a bind is pending. onStop resets both so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * These flags gate which context menu and toolbar entries are offered; they are all true here
     * and are read by onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean playlistExpandable;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first chance to play (service connection or refreshPlaylistView) starts track
     * 0 once and then clears the flag; onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * The item whose info is being loaded while the progress dialog (id 3) is up; it is saved as a
     * Parcelable so a recreated activity reopens the dialog, and cleared when loading finishes or
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * progressStartPending records a spinner request made before the refresh menu item existed;
     * needRefreshAction decides whether the refresh item stays in the menu at all. Both are saved
     * in the instance state.
     */
    private boolean progressStartPending, needRefreshAction;
    /**
     * Toggled on each blink tick so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the dialog is laid out, so the description keeps its place across rotation.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog; showTrackInfo fills them, onPrepareDialog displays them, and
     * they are saved and restored with the instance state so the dialog can be rebuilt without
     * reloading.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private CacheLoader cacheLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the player service: it takes the service instance out of the binder's
     * serviceRef, then syncs the seek bar, resumes blinking for a paused track, reconciles
     * playlists and refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncSeekBar();
            // A track paused before the activity connected gets its time display blinking at once,
            // matching what the Paused broadcast would have done.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // Reconciles playlists: a service with no or an empty playlist receives this one; a
            // service already holding the same playlist keeps its instance and the activity and
            // adapter adopt it, so both share one current index and state; a service holding a
            // different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }

                // A refresh requested before the service existed is carried out now, by starting
                // track 0 once.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // The indicators are drawn from the stored preferences rather than from the service,
            // so they show the user's last choice even before the service reports anything.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: once bound it calls playItem with the cache file name and
     * starts a BackgroundCacheSyncTask that reconciles cache records with the playlist and the
     * player's state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199677_cache.dat");
            cacheTask = new BackgroundCacheSyncTask();
            cacheTask.activity = Audio199677.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text for one item. A title gets an optional parenthesised tail of album,
     * year and the item's artist field, joined by ", ", and a shareable URI is appended after a
     * space. For title "Song", album "A", year "1999", artist "X" the argument becomes "Song (A,
     * 1999, X)"; with only year "1999" it is "Song (1999)". Without a title the raw URI is used
     * with no tail, and a null item or empty URI gives "". The result is always passed through the
     * listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String playing;
        if (item != null) {
            playing = item.title;
            if (playing == null || playing.length() <= 0) {
                String url = item.uri;
                if (url == null || url.length() <= 0) playing = "";
                else playing = item.uri;
            } else {
                String album = item.album;
                String year = item.year;
                String genre = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasYear || hasGenre) {
                    playing += " (";
                    if (hasAlbum) {
                        playing += album;
                        if (hasYear) playing += ", " + year;
                        if (hasGenre) playing += ", " + genre;
                    } else if (hasYear) {
                        playing += year;
                        if (hasGenre) playing += ", " + genre;
                    } else if (hasGenre) {
                        playing += genre;
                    }
                    playing += ")";
                }
                if (item.hasShareableUri()) {
                    if (playing.length() > 0) playing += " ";
                    playing += item.uri;
                }
            }
        } else {
            playing = "";
        }

        return getString(R.string.listening_to, playing);
    }

    /**
     * Follows the player service's broadcasts, but ignores every one of them unless the service is
     * playing the same playlist as this activity, so another playlist's events never change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState playbackState;
                    // A missing extra makes valueOf throw NullPointerException and an unknown name
                    // throws IllegalArgumentException; both make the broadcast be ignored.
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the service's title, switches to the pause button, stops
                        // the blink and forces the time visible, since a blink tick may have left
                        // it invisible, and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so it is looked up again here. The title is
                        // blanked unless it currently shows the no_track message, which is kept.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing resyncs the seek bar, which also restarts the one second
                        // progress updater, and makes the time steadily visible again.
                        case Playing:
                            syncSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so the row of the current track shows
                    // its new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows the MESSAGE extra from SetRingtoneService as a long toast for any action it receives,
     * success or error alike; nothing is shown when the extra is absent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action);
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the local
     * playlist, a missing file triggers an expansion, and expansion errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same playlist as the old local one, meaning the new list
                // should also become the service's list.
                boolean playlistIsPlaying = audioService != null
                             && (audioService.getPlaylist() == null
                             || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current shuffle and repeat choices are kept and written into the new list,
                // so a loaded file cannot override what the user has picked.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldPlayMode = getPlaylistMode();
                Playlist newList = Audio199677_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlayMode;
                    // Order matters here: the service receives the new list with its current track
                    // kept, then the rows, indicators and saved file are updated from the same
                    // list.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();

                    // Playback state is checked after the replacement so a paused track of this
                    // playlist starts blinking right away.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist file could be loaded the list is expanded from the resource
                // arrays instead, which ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, except that the file is not saved here,
                // because expandPlaylist already asks the manager to save after expanding; the
                // spinner is stopped whether or not a list arrived.
                boolean playlistIsPlaying = audioService != null
                             && (audioService.getPlaylist() == null
                             || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldPlayMode = getPlaylistMode();
                Playlist newList = Audio199677_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlayMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                // started; a broadcast without a status extra is ignored.
                String s = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncPlaylistToService(Playlist newList) {
        // The callers assign newList to the playlist field first, so both name the same list here.
        // When the service holds the same playlist in a different instance, its current track is
        // located in newList: first through the service list's current index if that still names
        // the service's current item, otherwise by item and then by URI. For example, a track at
        // index 4 of the service's list that sits at index 7 of newList makes 7 the new current
        // index. A service holding a different playlist returns early untouched.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int userPlaylistIndex = serviceList.getCurrentIndex();
                    if (userPlaylistIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(userPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            userPlaylistIndex = newList.indexOf(serviceItem);
                            if (userPlaylistIndex == -1) {
                                userPlaylistIndex = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            userPlaylistIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(userPlaylistIndex)) {
                        newList.setCurrentIndex(userPlaylistIndex);
                    }
                }
                // The service's playback state is copied into the new list so savePlaylistState
                // stores an up-to-date playerState.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts an asynchronous rebuild of the playlist: an expander carrying only the cache key and
     * the current modes is handed to the manager through its static setter, then the manager
     * service is started with the four resource array ids and the file name, and is told to save
     * after expanding. The answer arrives as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199677_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199677/playlist_673933_627090_199677";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio199677_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199677_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199677_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199677_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199677_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199677_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise gives the existing one the current playlist,
     * then scrolls to the row stored by savePlaylistState, or row 0 when none was stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199677));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(scrollIndex);
            }
            // A pending refresh plays track 0 only when the service is stopped, or paused on
            // another playlist; a paused track of this playlist is not restarted. The flag is
            // cleared either way.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean userPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !userPlaylistIsPlaying)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * started, so the service finds the current list when it handles the save.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.action.SAVE", null, this, Audio199677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199677_playlist.json");
        Audio199677_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible
     * (RecyclerView.NO_POSITION), along with the playlist's player state and current index; commit
     * writes synchronously before the activity may be stopped. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Asks the manager to load the saved playlist file; the age limit travels as an extra, and the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.action.LOAD", null, this, Audio199677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199677_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row that is being removed,
        // are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences under "REPEAT_MODE",
     * defaulting to OFF when nothing is stored; setRepeatMode writes the same key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads the shuffle mode from the same preferences under "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL; setPlaylistMode writes it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialog, the spinner and the title. The
     * scroll offset is only captured while the info dialog is showing, because only then does its
     * scroll view hold a meaningful position.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Stops blinking, cancels a running info task with interruption, and drops the service
     * reference so nothing here uses it after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, SAVED reloads the file accepting a copy up to
     * one day old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199677_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    /**
     * The gate for most UI updates: true only when a service is connected, a local playlist
     * exists, and the service's playlist is the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write settings grant, so true is returned; from API 23 on
     * the system decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE, as on devices
     * without telephony, reports false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * how onContextItemSelected recovers the row. Download entries depend on the bound cache
     * service: a queued or downloading track offers cancel (13), a cached one offers delete (19),
     * and any other offers download (12) and prefetch (11).
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    /**
     * The item id is the row position; -1 marks an entry not added by onCreateTrackContextMenu and
     * goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need permission to write system settings and then
                    // storage permission. For example, group 2 on row 5 with settings access
                    // granted calls runWithStoragePermission(2, 5), which ends in setRingtone(5,
                    // TYPE_NOTIFICATION).
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's now-playing text as plain text; a null item or missing
                    // playlist shows an error toast instead and nothing is started.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = getNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // The item is remembered before showDialog(3), because onPrepareDialog for
                    // that dialog reads pendingTrackInfoItem to start the matching info loader.
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Prefetch (11) and download (12) differ only in the third startDownload argument
                // and the AUTOPLAY extra, true for prefetch. Without a bound cache service the
                // request is sent to AudioCacheService as an intent instead. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the selected row.
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service is playing; otherwise the selection is silently
                    // ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart (18) seeks the player to 0 when the row is the playing track, and in
                    // any case resets the stored cache progress for the row's URI when the cache
                    // service is bound.
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        // Refresh the list because the status
                        // or the position or both have changed.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, bypassing the handled
                    // = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed entirely when
        // sharing is not wanted.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; keeping a reference lets
        // startRefreshSpinner attach the spinner, and a spinner requested before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share text comes from the service's now-playing text and the shareable URI of its
        // current item, or from the local playlist's current item when the service has no track,
        // and falls back to the app name when both are empty.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                             AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            // Shuffle entries set the mode without a toast and report false, so the superclass
            // also receives the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries are handled only when a local playlist exists; otherwise the
            // selection goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Always only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Puts an indeterminate progress view on the refresh item, or records the request so
     * onCreateOptionsMenu starts it once the item exists; the flag is saved with the instance
     * state, so a request also survives rotation.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clearing the pending flag even without a menu item keeps a later onCreateOptionsMenu from
     * starting a spinner that is no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu is about to show, so
     * the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                         ? R.id.shuffle_mode_off
                         : R.id.shuffle_mode_on;
                MenuItem radio = subMenu.findItem(id);
                if (radio != null) radio.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem radio = subMenu.findItem(id);
                if (radio != null) radio.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return appInfo.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String s = "Audio";
        return s;
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and compared
     * against the no_track message by the broadcast receiver.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Like the other view setters, it looks the view up lazily and keeps it, because onStop and
     * playTrackAt may clear the cached reference.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Makes the position current, then, when both the adapter item and the service exist, hands
     * the playlist to the service and starts it with the TRACK_INDEX extra. Clearing
     * trackTitleView makes the next syncSeekBar show the new title. An unbound service is bound
     * with the same intent and synced on connection; without a service only the local index
     * changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            final String TRACK_INDEX_EXTRA = "com.mivorio.dev627090.app673933.extra.TRACK_INDEX";
            intent.putExtra(TRACK_INDEX_EXTRA, position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncSeekBar();
            }
        }
    }

    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the rows are redrawn, so
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199677_activity_title);

        // The controls are inflated from a stub; NO_ID keeps the inflated root's own id, and the
        // stub is hidden if nothing was inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View v = viewStub.inflate();
            if (v == null) viewStub.setVisibility(View.GONE);

        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // The list uses a vertical LinearLayoutManager kept in a field so savePlaylistState and
        // refreshPlaylistView can read and set the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfoNow = false;
        // Restores the info dialog data, the title and the spinner flags; a pending info item also
        // counts as showing track info, since its progress dialog will be shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoNow = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) showingTrackInfoNow = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // file, with age limit 0 when the info dialog was showing and one day otherwise, and a
        // non-expandable one is built at once from the four resource arrays. When the manager is
        // busy its result arrives through the receiver registered in onStart.
        boolean loadingPlaylistFile = Audio199677_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingPlaylistFile) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199677_track_types, R.array.Audio199677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingTrackInfoNow ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199677/playlist_673933_627090_199677";
                expander = expander.addTracks(this, R.array.Audio199677_track_files, R.array.Audio199677_track_titles, R.array.Audio199677_track_descriptions, R.array.Audio199677_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh start, because a recreated activity
            // already restored it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199677_track_types, R.array.Audio199677_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio199677_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Passing -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Holds the display rotation read in onCreate, and -1 before that.
     */
    private int displayRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog each time it is shown. An untitled track shows track_has_no_title;
        // every other section hides its heading, separator line and text when its value is null or
        // empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // scroll view's content has a height and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses a loader for the pending item: a live stream with a URI differing from
            // lastBadHtml fetches stream metadata, otherwise an empty ShoutcastInfo is shown at
            // once; an asset is read through a file descriptor; anything else is loaded remotely.
            // Each task's callback ends in showTrackInfo.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    AudioInfoLoadedCallback callback = new AudioInfoLoadedCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder "audio" and URI "a.mp3" open "audio/a.mp3", while
                            // a null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // After a failed open the empty info is shown through the handler, so
                            // the dialog change happens after the current preparation has
                            // finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a cancelled load, the progress dialog is
                // removed through the handler, after showDialog has finished preparing it.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write settings screen; if access was granted the
        // stored menu group and track continue to the storage permission step, otherwise both
        // pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    runWithStoragePermission(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group passed to requestPermissions, so codes 1, 2 and 3 map
        // to ringtone, notification and alarm; a grant sets the stored track. Pending values are
        // cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Carries the activity and item through the stream metadata task and hands the fetched
     * ShoutcastInfo to showTrackInfo.
     */
    private class StreamInfoCallback implements MetadataFetchTask.LoadListener {
        private Audio199677 activity;
        private AudioItem item;

        public StreamInfoCallback(Audio199677 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onLoaded(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    private class AudioFileCallback implements MetadataFetchTask.LoadListener {
        private Audio199677 activity;
        private AudioItem item;

        public AudioFileCallback(Audio199677 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onLoaded(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Clears the task and pending item at once, then does the view work on the handler: removes
     * the progress dialog, fills the fields, resets the scroll and shows dialog 2. A stream title
     * is appended to the item title after two line separators, and the stats block lists online or
     * offline status (status != 0 means online), current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    if (info == null
                        || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.status != 0
                                            ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline))
                            + newLine
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a stream's metadata is fetched.
     */
    private boolean hasNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * The local list is reshuffled when SHUFFLE is chosen. The service's list gets the mode too,
     * but is shuffled only when hasSameOrder says its order differs from the local list, or when
     * there is no local list. The mode is then shown, stored with a synchronous commit, and
     * optionally announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = audioService != null
                           ? audioService.getPlaylist()
                           : null;
        if (service != null) {
            service.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null
                        ? !service.hasSameOrder(playlist)
                        : true)) {
                service.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and to the local list, updates the indicator and
     * stores it under "REPEAT_MODE" so getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument; a
     * separate cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then checks storage permission: when it is missing, a rationale dialog
     * or a direct request follows, with the menu group as request code, answered in
     * onRequestPermissionsResult; when it is granted, the group is mapped to its RingtoneManager
     * type at once and the pending values are cleared.
     */
    private void runWithStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback reads pendingPermissionType, not the
                                // parameter, because it runs later when only the field still holds
                                // the request.
                                ActivityCompat.requestPermissions(Audio199677.this,
                                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                         pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write settings screen for this
     * package; the result comes back through onActivityResult with request code 50, and declining
     * or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Check for a mounted filesystem.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the playlist. Check it, in case anything went wrong.
            if (playlist != null) {
                // An out-of-range position yields no item and an error toast, rather than an
                // exception from getItem.
                AudioItem item = playlist.isValidIndex(trackIndex)
                                 ? playlist.getItem(trackIndex)
                                 : null;
                if (item != null) {
                    // Live streams cannot be set as a sound, and a ringtone needs a phone; any
                    // other valid item is sent to SetRingtoneService with its folder and type, and
                    // the outcome comes back through SetRingtoneReceiver.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                         getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                     Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and the
     * callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    // A tint of -1 means the colors are taken from the toolbar theme.
    private void applyToolbarTheme(int controlTint) {
        // The accent comes from the toolbar theme's text color or from the given tint, and
        // controlColor is derived from it as the theme's secondary text color. Playback buttons,
        // title and times use the accent; the shuffle and repeat indicators start in controlColor
        // and switch to the accent when their mode is on.
        if (controlTint == -1) {
            int toolbarThemeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex));
            }
        } else {
            accentColor = controlTint;
        }
        controlColor = accentColor;
        int toolbarThemeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) {
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * The pause button is shown only when playing and when the service is playing this activity's
     * playlist; in every other case the play button is shown.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the accent; SEQUENTIAL and any other mode reset the icon and
     * tint it with controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon; ALL_TRACKS reuses the OFF icon and differs from OFF only by the
     * accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; the Preparing, Playing and
     * Stopped handlers stop the timer and force the time visible, because the last tick may leave
     * it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text, showing 0:00 when it reports -1,
     * and reschedules itself one second later only while the service is playing, so the loop ends
     * after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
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
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar on every call because onStop clears the field. It is enabled only when
     * the service plays this playlist; then its maximum is the track duration, the position and
     * both times are shown (0:00 for -1), the updater loop starts while playing, and user drags
     * seek the service.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when trackTitleView was cleared, as playTrackAt does,
                    // so a title already on screen is not overwritten.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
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

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are forwarded; progress set by the updater or by
                        // broadcasts arrives with fromUser false and is ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the cache service, and binds the player with a START intent and player type 0
        // unless a bind is already done or pending, then registers the three receivers with the
        // actions they handle and syncs the seek bar.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            final String PLAYER_TYPE_EXTRA = "com.mivorio.dev627090.app673933.extra.PLAYER_TYPE";
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases what onStart acquired: the cache binding, the sync task, the player binding and
        // the receivers. The playlist file is saved first unless the manager is already saving or
        // expanding. Cached views are dropped and the spinner stopped so the next start looks them
        // up again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable && !Audio199677_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row and current track fresh even if the
        // activity is killed afterwards.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean want = false;
        return want;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detail = false;
        return detail;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text color goes to
        // applyToolbarTheme, where -1 again means theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);

    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs on a background thread, reading the activity's fields, and returns whether any cache
     * record changed; onPostExecute then redraws the rows. With a player service it clears stale
     * downloaded flags, starts queued downloads when auto-download is on, stops PLAYING or
     * STREAMING records that are not the service's current track of this playlist, and marks that
     * track STREAMING, PLAYING or PAUSED. Without a player service only stale downloaded flags are
     * cleared.
     */
    final class BackgroundCacheSyncTask extends AsyncTask {
        Audio199677 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean syncChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean userPlaylistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so no row matches it.
                    AudioItem serviceItem = userPlaylistIsActive
                                          ? activity.audioService.getCurrentItem()
                                          : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop checks isCancelled for each item, so the cancel(true) from onStop
                    // stops it between items.
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsServiceItem = item.isSameTrack(serviceItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // A downloaded record is cleared when caching is off, its URI
                                    // is null or empty, or its file no longer exists at the path
                                    // the cache service reports.
                                    if (!cacheEnabled || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        syncChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, a QUEUED record starts downloading, but
                                // only for a downloadable track that is not a live stream.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                         || cacheStatus == CacheItem.CacheState.STREAMING)) {
                                    if (!userPlaylistIsActive
                                        || !sameAsServiceItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncChanged = true;
                                    }
                                }
                            }

                            if (userPlaylistIsActive
                                && sameAsServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        syncChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        syncChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        syncChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(syncChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation, because the activity may already be stopped.
            if (!isCancelled()) {
                Boolean updateList = (Boolean) result;
                if (updateList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
