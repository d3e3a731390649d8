/*
 * Runs a playlist screen with transport controls that hands playback to a bound AudioService and
 * download and cache bookkeeping to a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or, when those arrays need expanding, loaded, expanded and saved
 * by Audio199681_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three receivers, and
 * onStop undoes all of it in a fixed order. The connection callbacks and assignPlaylistToService
 * reconcile the activity's currentPlaylist with the service's list, while the shuffle and repeat
 * modes live in a shared preferences file that every mode read goes back to. Per-track context
 * menu actions set tones behind a two-step permission flow, share text, fetch track info through a
 * progress dialog and then an info dialog, and start or cancel downloads.
 */
package com.mivorio.dev627090.app673933;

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
 * Acts as the click listener for the control buttons and as both the row-click and
 * row-context-menu listener that PlaylistAdapter calls back into, so one instance drives every
 * user action on this screen.
 */
public class Audio199681
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one navigator is shared by every instance of this activity; only
     * isParentReachable uses it.
     */
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();

    /**
     * Holds the last toolbar color passed to onToolbarSwatchReady, which is also used as the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTitleText even when the title view is missing, so it
     * survives rotation through onSaveInstanceState and can be compared with the no_track
     * placeholder when playback stops.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and set back to null in onDestroy, which is why nearly
     * every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache service binding so onStart binds only once and onStop unbinds only when a
     * binding exists.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A fresh sync task is created on every cache service connection and cancelled in onStop,
     * which ends its loop early through isCancelled.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2), filled by onPrepareDialog(2) and read by onSaveInstanceState
     * to capture the scroll position of the info dialog.
     */
    private View trackInfoView;

    // State that needs to be saved and restored across orientation changes
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched; it is saved as a parcel so a restarted activity
     * knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata, asset or remote info task, kept so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch came back empty; isNewBadUrl compares
     * against it so the same stream is not queried again straight away.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * gates loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingCurrentTrack;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the menu has no refresh action, so
     * spinner requests made before then are remembered in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request that arrived before refreshItem existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is saved across rotation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and it is saved so rotation can restore the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The activity's view of the playlist; after reconciliation it can be the very same object the
     * audio service holds, so mode changes on it reach the service.
     */
    private Playlist currentPlaylist;
    private CacheLoader cacheLoader;
    /**
     * Looked up again by every updateSeekBar call and cleared in onStop, so it never refers to a
     * view from an earlier layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it, and the share
     * actions use it for their fallback text.
     */
    int appInfoIndex = -1;
    /**
     * Pending tone request code, 1 for ringtone, 2 for notification and 3 for alarm, kept while a
     * permission dialog or the system settings screen is open; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position passed from the context menu, which
     * setToneFromItem later takes as its position argument; -1 means nothing is pending.
     */
    private int permissionRingtoneType = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the current one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls before any indicator is
     * tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a bind
     * already requested so onStart does not request a second one; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches are all true here and are checked when the context and options menus are
     * built and when their items are chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Binding callbacks for AudioService; connecting is what fills audioService and lets the seek
     * bar and buttons reflect real playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service instance in serviceRef, so the activity calls the
            // service directly instead of going through intents for queries.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar was disabled while no service was known, so it is refreshed as soon as
            // one arrives.
            updateSeekBar();
            // Re-entering the screen while playback is paused restarts the blinking time display
            // that a Paused broadcast would otherwise have started.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists: an empty service list takes this one, and an equal
            // playlist is adopted from the service so both sides share one object and the adapter
            // shows the service's current track.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // the service has no playlist yet, so give it this one
                    audioService.setPlaylist(currentPlaylist);
                    // The play intent decides where playback starts; handing the list over only
                    // resets the start position and turns autoplay off so nothing plays on its
                    // own.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSamePlaylist(playlist)) {
                    currentPlaylist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                if (pendingCurrentTrack) {
                    playTrack(0);
                    pendingCurrentTrack = false;
                }
            }
            // The indicators are drawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; each connection starts a sync of cache statuses
     * against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache data file name is given to the service before the sync task starts reading
            // cache entries.
            audioCacheService.playItem("Audio199681_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reaches all activity state through this field, so it has to be set before
            // execute, because doInBackground reads it right away.
            cacheSyncTask.activity = Audio199681.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheLoader are cleared; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blinks the current-time label while playback is paused; Paused states start the timer, and
     * Preparing, Playing and Stopped stop it and force the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Advances the seek bar and time label once a second; it reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop until updateSeekBar schedules it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar keeps the runnable on the UI thread.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as title, then a bracketed list of album, artist and year, then the item
     * uri when it is shareable, all wrapped in the listening_to resource. For title Song, empty
     * album, artist Band, year 1999 and a shareable uri U the inner text is "Song (Band, 1999) U".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        // A null item leaves the inner text empty, but it is still passed through listening_to.
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of album, artist or year is
                // non-empty, and the pieces are joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The uri is appended only when the item says it is shareable, separated from the
                // title by one space.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Without a title the raw uri is used regardless of hasShareableUri, and an item
                // with neither gives an empty inner text.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
                else {
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a ringtone, notification or alarm tone for a playlist position once external storage
     * write permission is held. The request is stored in the permission fields first, so the
     * dialog callbacks and onRequestPermissionsResult can finish it later with the same code and
     * position.
     */
    private void setToneWithPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog sends both buttons to this one listener, so the which
                // value tells them apart; only OK goes on to ask the system for permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // A negative button was clicked.
                                // Don't request permission.
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // A positive button was clicked.
                                // Request permission.
                                ActivityCompat.requestPermissions(Audio199681.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
            }
            else {
                // The answer comes back through onRequestPermissionsResult with requestCode 1, 2
                // or 3, which maps it to the tone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // granted
            switch (requestCode) {
                // Request codes map to tone types: 1 is ringtone, 2 notification and 3 alarm;
                // ringtoneType here is the position being passed on as setToneFromItem's first
                // argument.
                case 1:
                    setToneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setToneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setToneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here stops a later settings-screen result from replaying a request that has
            // already been carried out.
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON file, passing the maximum age the
     * caller accepts. onCreate passes 0 while track info is shown or being fetched, and one day
     * (86,400,000 ms) otherwise. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long ageMillisecs) {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.LOAD", null,
                this, Audio199681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199681_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields from a live-stream metadata result and opens the info dialog.
     * The task fields are cleared at once so nothing treats the fetch as still running, and the
     * view work is posted to the handler because this is called from the fetch callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null; 
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so a later
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    // Info equal to the shared empty instance is compared by identity and treated
                    // like null: only the title is shown and the shoutcast section stays hidden.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each joined with the platform line
                        // separator.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always starts scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator for the given mode: SHUFFLE only changes the tint and keeps
     * whatever drawable is set, while SEQUENTIAL and any other value reset the icon and use the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist, to the
     * indicator and to preferences. When both lists are the same object or already share one
     * order, the service list is not shuffled a second time, so the visible order and the playing
     * order stay the same.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmationMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // The activity list was just shuffled; if the service list now has the same
                    // order it is the same list or an equal one, and shuffling it again would
                    // break that match.
                    if (!playlist.hasSameOrder(currentPlaylist)) {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Saving the mode name under PLAYLIST_MODE matters because getShuffleMode reads
        // preferences first, so this value wins over either playlist's own field.
        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast, while indicator taps pass a message.
        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    /**
     * Draws the repeat indicator: ONE_TRACK uses the repeat-one icon with the active tint,
     * ALL_TRACKS uses the plain icon with the active tint, and OFF or anything else uses the plain
     * icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and preferences
     * under REPEAT_MODE, which getRepeatMode reads first. The service and the playlist are each
     * updated only when present.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmationMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    /**
     * Shows an OK/Cancel question where both buttons share one listener and the callers switch on
     * which; the cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when the caller says playing and
     * the service holds this activity's playlist, so playback of some other list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentTrack = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            // Looked up lazily because the buttons live in the music controls stub inflated in
            // onCreate.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentTrack) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true when the cache service knows a local file for this url and that file exists
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True when url is non-null and differs from lastBadUrl, so a null lastBadUrl lets every
     * non-null url through; a stream that last came back empty returns false and skips the fetch.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Explains why the system write-settings screen is needed and opens it on OK for this package
     * with request code 50. The pending request is stored so onActivityResult can go on to
     * setToneWithPermission if access was granted.
     */
    private void requestWriteSettingsAccess(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // A negative button was clicked.
                        // Don't request permission.
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // A positive button was clicked.
                        // Request permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the current track where the lists match.
    private void assignPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // prepare is called directly before the matches() check below; keep the
                // two together and in this order.
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) currentPlaylist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Looks for the service's current track in the new list: the old index is kept
                    // only if that slot still holds the service's current item, otherwise the item
                    // is searched by identity and then by uri, and -1 means not found.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = playlist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 from a failed search, leaves the new
                    // list's current index untouched.
                    if (playlist.isValidIndex(oldIndex)) {
                        playlist.setCurrentIndex(oldIndex);
                    }
                }
                // The playback state is copied over even when the lists match, so the new list
                // reports the same state as the old one.
                playlist.playerState = audioService.getState();
            }
            // Reached when the service had no list, when the lists match, or when they are the
            // same playlist; a different playlist returns above and the service keeps its own.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created once and its text swapped, so
     * rapid taps replace the message instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive colors and tints every control. -1 means no explicit primary
     * color: the active color then comes from the toolbar theme's text color, or stays as it was
     * if the theme attribute is missing. The inactive color is the theme's secondary text color,
     * computed relative to the active one.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            activeColor = themePrimaryColor;
        }

        // inactive color starts as the active color and is adjusted for the toolbar theme
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Transport buttons and time labels take the active color, while the shuffle and repeat
        // indicators start inactive until their update methods re-tint them for the current mode.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor); 
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the position is valid, then
     * starts SetRingtoneService with the item, the playlist folder and the tone type. Live streams
     * are refused, and so are ringtones on devices without telephony; the outcome is reported by
     * SetRingtoneReceiver.
     */
    private void setToneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getToneName throws for any type other than the three RingtoneManager
                        // constants, and every caller here passes one of those three.
                        Toast.makeText(Audio199681.this,
                                getString(R.string.unable_to_set_live_stream, getToneName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // ringtones are not set on devices without telephony
                        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio199681.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Audio199681.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Audio199681.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio199681.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio199681.this,
                    getString(R.string.unable_to_set_no_external_storage, getToneName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily, and a missing view is skipped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the position as current, then hands the whole playlist to the service and sends the
     * play action with the track index. If the adapter has no item at that position or no service
     * is known, nothing is sent.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio199681.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updateSeekBar set the title from the service's now-playing
            // text, since it only writes the title when this reference is null.
            titleView = null;

            // When not yet bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the seek bar instead of this method.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String getToneName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save the
     * result to the JSON file. The manager is seeded with an expander that carries the modes and
     * owner class but no tracks, and the refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199681_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199681/playlist_673933_627090_199681";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio199681_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199681_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199681_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199681_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199681_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199681_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Stores the text in statusText first, so it is kept even when the title view does not exist
     * yet.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Attaches the playlist to the list view, creating the adapter on first use with this activity
     * as row-click and context-menu listener, then restores the scroll index saved by
     * savePosition. A pending first-track start is honoured only when the service is stopped, or
     * paused on another playlist, so current playback is not interrupted.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = null;

            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, Audio199681.this, Audio199681.this, currentPlaylist,
                        R.layout.audio_list_row_audio199681);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // These are the activity's own preferences, a different file from the shared one that
            // holds the shuffle and repeat modes.
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int scrollIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if (pendingCurrentTrack && currentPlaylist != null && audioService != null) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingCurrentTrack = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // read the saved repeat mode, falling back to the playlist or the service
        Playlist.RepeatMode mode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            // Because the default is passed as a name, valueOf never sees null here, but an
            // unknown stored name makes it throw IllegalArgumentException; the fallbacks below are
            // reached only when the preferences object is null.
            mode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // read the saved shuffle mode, falling back to the playlist or the service
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            // Same lookup as getRepeatMode but with SEQUENTIAL as the stored default.
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Publishes currentPlaylist to the manager through its static setter before sending the SAVE
     * action, because the intent carries only the file name; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.action.SAVE", null,
                this, Audio199681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199681_playlist.json");
        Audio199681_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (for example an empty
     * list), together with the player state and current track index, for refreshList to restore.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // Save position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this only checks that the service holds the same playlist as the activity;
     * it stays true while that list is paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as available.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is treated as having no telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view, or, if the menu is not built yet,
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for earlier will not appear when the
     * menu is created later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar with the service: enabled only while the service holds this playlist,
     * with max, position, times and title taken from the service, and the progress loop started
     * when it is playing. With no service or another list playing, the bar is disabled.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field and the layout may have been
        // recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop, which stops itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; broadcasts and the updater set progress with
                        // fromUser false, so they never feed a seek back into the service.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Background reconciliation of AudioCacheService records with the playlist and the current
     * playback. It reads activity fields directly through the activity reference, reports through
     * its Boolean result whether any status changed, and onPostExecute then redraws the rows on
     * the UI thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio199681 activity;

        protected void onCancelled() {
        }

        /**
         * Takes one of two loops: with an audio service it fixes downloaded flags, queued
         * downloads and playing states; without one it only fixes downloaded flags.
         */
        protected Boolean doInBackground(final Object... params) {
            boolean updated = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // synchronize download statuses
                    boolean isPlayingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in, so no row can
                    // match as the current item.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on every track so the cancel call in onStop stops the loop
                        // between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // clear the downloaded flag unless the cached file is kept and still exists
                                if (cacheItem.downloaded && !(keepFiles && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable item that is not a
                                // live stream is started with the same arguments as the
                                // download-without-playing menu action.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(audioItem.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // make sure items are stopped if they're no longer being played
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Playback status is written only for the row that is the service's
                            // current item, as streaming, playing or paused, and a stopped service
                            // writes nothing.
                            if (isPlayingCurrentPlaylist) {
                                // the current audio activity playlist is playing
                                if (isCurrentItem) {
                                    // the current item is playing
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // make sure deleted file statuses are synchronized
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // clear the downloaded flag unless the cached file is kept and still exists
                                if (cacheItem.downloaded && !(keepFiles && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        /**
         * Skips redrawing if cancelled or if nothing changed, and redraws the whole list when
         * something did.
         */
        protected void onPostExecute(final Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds a track's context menu where each entry's item id is the playlist position and its
     * group id is the action, which onContextItemSelected decodes. Ringtone needs both the menu
     * switch and a telephony device, and the download entries depend on cache state: cancel while
     * queued or downloading, delete when cached, otherwise download and prefetch.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // group 6: track info
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                if (audioItem != null && audioItem.isDownloadable() && audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                        menu.add(11, position, 0, R.string.audio_context_menu_prefetch);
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

    /**
     * The parent activity candidates come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared static navigator.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAccess. If access
     * is now granted, the stored tone request resumes through setToneWithPermission, which may
     * still ask for storage permission; if not, the pending request is dropped. The superclass
     * sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission has been granted, do what the user initially wanted to do
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    setToneWithPermission(permissionRequestCode, permissionRingtoneType);
                }
            }
            else {
                // permission denied
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Prev and next go to the service only when it holds this
     * playlist; otherwise they just move the current index of the activity's list and redraw rows,
     * without starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the playlist and asks for its current index, or 0 without a
                    // playlist, with player type 0.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio199681.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio199681.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio199681.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio199681.this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio199681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio199681.this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio199681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        // do nothing
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the playlist position and the group id is the
     * action, with numbers matching onCreateTrackContextMenu. An id of -1, or an unknown group,
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; without it the system settings
                        // screen is opened, and storage permission is handled only after that
                        // returns through onActivityResult.
                        if (canWriteSettings()) {
                            setToneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsAccess(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsAccess(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsAccess(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                // Uses the same text builder as the share action, with the app
                                // name as fallback text.
                                String shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, appInfoIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(Audio199681.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio199681.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored first because onPrepareDialog(3) reads
                            // trackInfoItem to start the fetch once the progress dialog is shown.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Group 11 passes true as the last startDownload argument and
                                // group 12 passes false, matching the AUTOPLAY extra sent when the
                                // service is not bound and has to be started by intent.
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12: // download without playing
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16: // pause
                    // Pause, stop and reset act on the service only when that row is the current
                    // track of the list the service is playing.
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlayingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        if (isPlayingCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, Audio199681.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlayingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        if (isPlayingCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, Audio199681.this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // reset progress
                    if (audioService != null && currentPlaylist != null) {
                        boolean doUpdate = false;
                        boolean isPlayingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        // Resetting progress seeks to 0 when the row is playing, and the cache
                        // service's stored progress for the uri is cleared in both branches when
                        // the cache service is bound.
                        if (isPlayingCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            doUpdate = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            doUpdate = true;
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // deletes the file
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then obtains the
     * playlist: it asks the manager to load it when expandable, builds it directly from resources
     * otherwise, and starts nothing new while the manager is already busy. It ends by applying
     * default theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199681_activity_title);

        // Inflate the music controls.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // Passing -1 (View.NO_ID) keeps the id the inflated layout already declares.
            viewStub.setInflatedId(-1);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is required here; findViewById is not null-checked, so the layout has to
        // contain the recycler id.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        boolean isGettingTrackInfo = false;
        if (appInfoIndex == -1) {
            appInfoIndex = AppInfo.getAppNameId(this);
        }

        // Restores the fields written by onSaveInstanceState under matching keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running; the managed progress dialog is shown again
            // on restore, and its onPrepareDialog starts a new fetch for this item.
            if (trackInfoItem != null) {
                isGettingTrackInfo = true;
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingCurrentTrack = false;

        // Only starts a load or a direct build when the manager is not already loading or
        // expanding, so a rotation does not queue a second job.
        if (!Audio199681_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio199681_track_types, R.array.Audio199681_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillisecs = 1000 * 60 * 60 * 24; // 1 day
                if (showingTrackInfo || isGettingTrackInfo) {
                    // reload right away while track info is shown or being fetched
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199681/playlist_673933_627090_199681";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio199681_track_files,
                        R.array.Audio199681_track_titles,
                        R.array.Audio199681_track_descriptions,
                        R.array.Audio199681_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                currentPlaylist = trackExpander.build();
                refreshList();
            }
        }
        else {
            // When the manager is busy, the result arrives through the receiver registered in
            // onStart; on a fresh start expandability is recomputed, and the spinner is shown only
            // while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio199681_track_types, R.array.Audio199681_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio199681_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Populate the ad:
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Sets colors from the toolbar theme until onToolbarSwatchReady supplies a palette.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress
     * dialog shown while info is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // create the track info dialog, its text fields will be populated in
                // onPrepareDialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // setup the dialog that shows the progress indicator when fetching the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one; with no task set, cancelling does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an action or removes it, and keeps the refresh item
     * only when a refresh is possible. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer and cancels any fetch; setting audioService to null makes later
     * callbacks behave as if no service were bound.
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
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share text comes from the service's now-playing text when it has a
     * track, skipping the no_track placeholder and appending a shareable uri; otherwise it comes
     * from the playlist's current item, and the app name is the last fallback. Refresh saves the
     * scroll position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            }
            else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText =
                        getString(R.string.listening_to, AppInfo.getAppName(this, appInfoIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            result = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            result = true;
        }
        else if (itemId == R.id.refresh) {
            savePosition();
            expandPlaylist();
            result = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices apply only when a playlist exists; without one result stays false and
            // the superclass gets the item.
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (itemId == R.id.goto_current_track) {
            // This action only shows a toast saying there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position and track each time the activity leaves the foreground, so
     * refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they are shown. For id 2 each optional section, with its
     * heading and divider line, is shown only when its text is non-empty. For id 3 the info fetch
     * starts now, so the progress dialog is already visible while it runs.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // fill in the track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out its
                            // content; the saved offset is restored only when a description
                            // section exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // we don't start getting info until after the progress dialog is displayed
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For live streams the metadata fetch runs only if the uri is not the last one
                // that came back empty; otherwise showTrackInfo is called with the empty info
                // right away.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.LoadListener callback = new MetadataFetchTask.LoadListener() {

                            @Override
                            public void onLoaded(final ShoutcastInfo shoutcastInfo) {
                                trackInfoTask = null;
                                // An empty result records the uri as bad, so asking again for the
                                // same stream skips the network.
                                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    // show the remote url's track info in the track info dialog
                    MetadataFetchTask.LoadListener callback = new MetadataFetchTask.LoadListener() {

                        // Unlike showTrackInfo, only a null result is treated as missing here; any
                        // non-null info, including the empty instance, fills the shoutcast
                        // section.
                        @Override
                        public void onLoaded(final ShoutcastInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (info != null) {
                                            String newLine = System.getProperty("line.separator");
                                            if (info.getSongTitle().length() > 0) {
                                                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                                            }
                                            else {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                                                    : getString(R.string.metadata_status_offline))
                                                    + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                                    + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                                    + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                                                    + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                                        }
                                        else {
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                        }
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewBadUrl(item.uri);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read through an asset file descriptor, with the playlist
                    // folder prefixed when set: folder tracks and uri a.mp3 open tracks/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        StringBuilder message = new StringBuilder();
                                        message.append(getString(R.string.unable_to_get_track_info));
                                        if (item.uri != null && item.uri.toLowerCase().startsWith("http")) {
                                            message.append(getString(R.string.no_network_connection));
                                        }
                                        new android.support.v7.app.AlertDialog.Builder(Audio199681.this)
                                                .setMessage(message.toString())
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other uri is fetched remotely by RemoteInfoTask, which reports
                        // through the same callback.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed and an error dialog shown
                // instead.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            new android.support.v7.app.AlertDialog.Builder(Audio199681.this)
                                    .setMessage(getString(R.string.unable_to_get_track_info))
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        }
    }


    /**
     * Checks the current shuffle and repeat choices every time the menu opens, reading the saved
     * modes; the repeat id starts at off so an unexpected mode still checks a valid item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shufflemenu = shuffleMenuItem.getSubMenu();
            if (shufflemenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shufflemenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for codes 1, 2 or 3 using the stored position; an
     * empty grant array, as on a cancelled request, or a denial sets nothing. The pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199681_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state that onCreate restores; the scroll offset is read from
     * the live dialog and written only while the info dialog is showing, otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and audio services unless already bound or binding, reads the player type,
     * and registers the three receivers for playback, ringtone and playlist-manager broadcasts.
     * Each receiver field is null after onStop, so registration happens once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, Audio199681.this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to capture playback state and progress info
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
        
        // Register a receiver for set-ringtone activity
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register a receiver for playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the service connects, so the bar starts disabled and
        // onServiceConnected enables it.
        updateSeekBar();
    }

    /**
     * Tears down what onStart set up, and saves an expandable playlist unless the manager is
     * already saving or expanding it. The sync task is cancelled because it reads the cache
     * service, which has just been unbound; the view references are cleared so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Save whatever playlist is being managed by this activity
        if (playlistExpandable && !Audio199681_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    // Set the toolbar colors from the provided color or use the default toolbar theme.
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int themePrimaryColor) {

        // -1 means no toolbar color was found, so the controls keep their current background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themePrimaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the MESSAGE extra of a ringtone broadcast as a long toast; both the success and error
     * actions are handled alike, and a missing message shows nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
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
     * Reacts to playlist manager results. Load and expand replace currentPlaylist with the
     * manager's list, keeping the saved modes, reconcile it with the service and redraw. A missing
     * saved playlist triggers a first expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before currentPlaylist is replaced: the service should take the new list
                // when it has none or is already using this activity's playlist.
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        // the service has no playlist or already uses this activity's playlist
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio199681_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // carry the repeat and shuffle modes over to the new list
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    assignPlaylistToService(currentPlaylist);

                    // The loaded list is saved back at once, which the expanded branch below does
                    // not do because the expansion already asked the manager to save.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playing) {
                        // For a service that had no list or this same playlist, this overrides
                        // whatever assignPlaylistToService decided.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // make sure seekbar is set up
                    updateSeekBar();
                    // A paused session keeps blinking the time label after the list is swapped.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // expand it for the first time
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio199681_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // carry the repeat and shuffle modes over to the new list
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    assignPlaylistToService(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // do nothing
            }
            else if ("com.mivorio.dev627090.app673933.Audio199681.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * activity's playlist; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            // Preparing resets the bar and time to zero, shows pause and stops
                            // blinking before the track has a position.
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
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
                        case Playing:
                            // updateSeekBar restarts the once-a-second progress loop that stopped
                            // when playback paused.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any recognised state change so their state indicators
                    // follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTitle = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; when the service is stopped and
                    // the title shows real text, the new title is blanked instead, matching the
                    // Stopped handling above.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                    setTitleText(newTitle);
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // A playback error replaces the title text with the error message.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }
}
