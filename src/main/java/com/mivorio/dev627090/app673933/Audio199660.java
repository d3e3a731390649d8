/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, plays it through a bound
 * AudioService and manages downloads through a bound AudioCacheService, while a PlaylistManager
 * service loads, expands and saves the playlist file and answers by broadcast. onCreate either
 * builds the playlist from resource arrays or asks the manager to load it, and onStart binds both
 * services and registers three receivers, which onStop unbinds and unregisters before saving the
 * playlist. When the playback service connects, its playlist and this activity's are reconciled,
 * and later state broadcasts drive the seek bar, the play/pause buttons, the blinking time and the
 * title line. Context-menu actions pass through write-settings and storage permission steps before
 * ringtone jobs go to SetRingtoneService. Track info is fetched by background tasks started from
 * onPrepareDialog, and its text fields survive recreation through the saved instance state.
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
import android.content.res.AssetManager;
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for its own control buttons and as both adapter callbacks, so
 * refreshList passes this same instance three times to the PlaylistAdapter constructor.
 */
public class Audio199660 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sLoadOnStart = true;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key has to match in
     * both places or that value is lost when the activity is recreated.
     */
    private static final String PENDING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Ids of the managed dialogs; onCreateDialog builds each one, onPrepareDialog fills or starts
     * work for it on every showDialog call, and removeDialog discards the progress dialog once a
     * fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached using the "material" key.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found, so it can be
     * saved with the instance state and compared against the no_track string by the service
     * receiver.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; almost every use
     * checks it for null because it stays unset until binding completes.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills
     * its fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, reset to 0 for each new fetch and restored by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog; the fetch callbacks set them and onPrepareDialog
     * hides the heading, rule and text views of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; context-menu group 6 sets it before showing the progress
     * dialog, it is saved as a Parcelable, and it is cleared when a result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it; it holds a MetadataFetchTask, an AssetInfoTask or a
     * RemoteInfoTask.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; hasNewHtml compares against
     * it so the same stream is not fetched again, and volatile makes each write visible to other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion by the PlaylistManager; it decides
     * whether the playlist is loaded through the manager or built locally, and whether onStop
     * saves and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag; onCreate sets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Display rotation captured in onCreate; -1 means it has not been read.
     */
    private int lastRotation = -1;
    private int toolbarColor;
    private boolean retainingInstance;
    private CacheStateTask cacheStateTask;

    /**
     * Reconciles the activity's playlist with the playback service's once binding succeeds, then
     * brings the seek bar, blink timer and mode indicators up to date.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
            // other binder type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service starts the blink timer so the current time flashes while playback
            // is held.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSamePlaylist matches,
                // the activity adopts the service's instance so both share one object; otherwise
                // the service is handed the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the service's start position and turns auto-play off, so the
                        // adopted playlist is only refreshed in the adapter and no track is
                        // started here.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes the activity's list
                    // with start position 0 and auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was bound starts the first track now that
                // a service exists to play it.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The modes are read again because getShuffleMode and getRepeatMode fall back to the
            // service when no preference or playlist value is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it calls playItem with the cache data file name and starts a CacheStateTask
     * that reconciles each playlist entry's cache state with the current playback state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.playItem("Audio199660_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio199660.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Toggles the current-time text between visible and invisible each time the timer fires; a
     * pause starts it, and the Preparing, Playing and Stopped states and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (Audio199660.this.blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips the flag for the next tick: starting from false, one tick hides the text
                // and sets true, and the next shows it again and sets false.
                Audio199660.this.blinkVisible = !Audio199660.this.blinkVisible ? true : false;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service once a second; each run posts the next
     * run only while the service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the time text
                    // shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean amPlaying = audioService.isPlaying();
                    if (amPlaying) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * List view and its linear layout manager, created in onCreate; refreshList and
     * savePlaylistState use the layout manager to restore and record the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; it is null before the menu is built or when refresh was
     * removed, in which case startRefreshAnimation records a pending start instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found, and the flag is saved with the instance state.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; OK or cancel on the dialog clears
     * it, and onPrepareDialog fills the fields only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; it is replaced when the manager broadcasts a loaded or expanded
     * playlist, and may become the same object the service holds.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Views looked up lazily and cached; onStop nulls the seek bar and title view so they are
     * found again, and a null trackTitleView also makes updateSeekBar refresh the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Control colors; applyTheme overwrites both, and the indicators use primaryColor for an
     * active shuffle or repeat mode and secondaryColor otherwise.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested; onStart binds only when neither flag is set,
     * so a connection still in progress is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu actions; each one both hides its menu entry and gates its
     * handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId, and it is passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int accentColor = -1;

    /**
     * Operation code (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
     * permission prompts; -1 in both means no request is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Builds share text from an item: the title plus any of artist, album and year in parentheses,
     * plus the uri when it is shareable, all passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one detail exists; for example title
                // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and album "B"
                // with year "1999" but no artist gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";

                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            s += album;
                            if (hasYear) {
                                s += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                s += year;
                            }
                        }
                    }
                    title = s + ")";
                }

                // A shareable uri is appended after a space, so the example above becomes "Song
                // (A, 1999) " followed by the item's uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                result = title;
            } else {
                // Without a title the uri is used alone; if that is also null or empty the result
                // stays "" and only the format string's own text remains.
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs the ringtone, notification or alarm operation once WRITE_EXTERNAL_STORAGE is granted,
     * otherwise asks for it; the operation code is also the request code, so
     * onRequestPermissionsResult maps the answer back to a ringtone type.
     */
    private void checkStoragePermission(final int operation, final int index) {
        // Stored before any prompt because the permission callback receives only the request code
        // and reads the playlist index from pendingPermissionResult.
        pendingPermissionRequest = operation;
        pendingPermissionResult = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a confirm dialog explains the request first; OK requests the
            // permission, while Cancel, any other button or dismissing the dialog clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User already denied this once, so explain why we need it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio199660.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
            }
        } else {
            // Permission already held, so the operation runs at once and the pending pair is
            // cleared; an operation other than 1 to 3 does nothing here.
            switch(operation) {
                case 1: // Ringtone
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification sound
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm sound
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing a maximum age in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long staleness) {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.LOAD",
                null, this, Audio199660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199660_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", staleness);
        startService(intent);
    }

    /**
     * Shows the track info dialog for a live stream; it may be called from a fetch callback, so
     * the task fields are cleared at once and all view work is posted to the UI handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Track info fetch is done, so clean up resources
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The metadata is used only when it is neither null nor the very object
                    // returned by ShoutcastInfo.empty(); that identity comparison makes the empty
                    // instance behave like a failed fetch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line, so
                        // "Radio" with song "Tune" shows as "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for online or offline status (status other than 0
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams carry no artist, album or year, so those fields are emptied and
                    // their rows are hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode in preferences and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds a list in the same order as the activity's, for example
                // the shared instance adopted in onServiceConnected, it is not shuffled a second
                // time; it is reshuffled when the orders differ or the activity has no playlist.
                boolean needsReShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsReShuffle) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The stored name is what getShuffleMode reads first, so the preference file decides the
        // mode shown in menus and indicators.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null, so only the indicator button produces a toast.
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a repeat mode on the service and the playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);

        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with
     * primaryColor, while OFF and any other value use the plain drawable in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button code they
     * receive; the cancel listener covers dismissing the dialog without pressing a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when the service is playing and holds this activity's playlist; in every
     * other case play is shown instead, so exactly one of the two buttons is visible once both are
     * found.
     */
    private void updatePlayPauseButtons(boolean amPlaying) {
        boolean showPause = amPlaying && isServicePlayingPlaylist();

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
     * True when the uri is non-null and differs from the last stream whose metadata fetch failed;
     * with lastBadHtml null, any non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the pending operation, then after confirmation opens the system write-settings screen
     * for this package with request code 50; onActivityResult picks up the chain from there.
     */
    private void requestWriteSettingsPermission(int operation, int index) {
        pendingPermissionRequest = operation;
        pendingPermissionResult = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionResult = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here; if the service's list does not match it and is not the
                // same playlist either, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list so views reading
                // playerState show the live state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created on first use with empty text and
     * then only has its text replaced.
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
     * Colors the player controls; -1 means no swatch, so primaryColor comes from the toolbar
     * theme's text color, and secondaryColor is derived from that theme or equals primaryColor
     * when the attribute resolves to 0.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (i != 0) primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (i != 0) secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i), primaryColor);

        // Play, pause, title, times, previous and next use primaryColor, while the shuffle and
        // repeat indicators start in secondaryColor until their update methods tint them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream
     * and, for ringtones, that the device has telephony, then hands the item, folder and type to
     * SetRingtoneService; the result returns as a toast through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int which) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(which)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(which)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony can still set notification and alarm sounds;
                        // only the ringtone type is refused there.
                        if (hasTelephony() || which != RingtoneManager.TYPE_RINGTONE) {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(svc);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects a track and asks the service to play it; nothing is sent unless the adapter has an
     * item at that position and the service is known.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (plAdapter != null) {
            item = (AudioItem) plAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and call
            // setTrackTitle with the service's new now-playing text.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind, and onServiceConnected
            // then updates the seek bar; when already bound the bar is updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; every caller in this class passes one of the three handled types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save the
     * result, after publishing an empty expander-built playlist as the manager's current one;
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199660_PlaylistManager.class);
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.cacheKey = "Audio199660/playlist_673933_627090_199660";
        ex.expandMode = Playlist.ExpandMode.AUTOMATIC;
        ex.shuffleMode = getShuffleMode();
        ex.repeatMode = getRepeatMode();
        ex.ownerClassName = this.getClass().getName();
        Audio199660_PlaylistManager.setCurrentPlaylist(ex.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199660_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199660_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199660_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199660_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199660_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Records the text in statusText before touching the view, so the saved state and the
     * receiver's comparisons see it even when the title view does not exist.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then scrolls
     * to the position saved by savePlaylistState, 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio199660));
            } else {
                PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (plAdapter != null) plAdapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; the flag is cleared either way so it fires at most once.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant, and the playlist and
     * service are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and as the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in this activity's own preferences; refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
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
     * True only when both the service and the playlist exist and the service's playlist is the
     * same one, which gates seeking, previous/next delegation and every receiver update.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * From API 23 the app needs the system write-settings grant, which Settings.System.canWrite
     * reports; older releases count as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a reported phone type of
     * NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a progress view on the refresh item when the menu exists; before that it sets
     * progressStartPending so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any pending start, so a menu built afterwards
     * does not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Finds the seek bar again each time and enables it only while the service plays this
     * playlist, filling in duration, position, times and title and starting the once-a-second
     * updater when playback is running.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is reset to 0 but stays enabled; a position or
                // duration of -1 shows 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean amPlaying = audioService.isPlaying();
                    if (amPlaying) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check keeps programmatic setProgress calls from the updater
                        // and broadcasts from turning into seeks, and seeking goes to the service
                        // only while it plays this playlist.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static current-playlist slot, then sends the
     * SAVE intent that makes the manager write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.action.SAVE",
                null, this, Audio199660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199660_playlist.json");
        Audio199660_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * The group id encodes the action and the item id the playlist index, so onContextItemSelected
     * recovers the index from getItemId; for example the alarm entry for row 4 is group 3, id 4.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled) {
                if (hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries depend on the cache state: queued or downloading offers cancel, a
            // cached file offers delete, and anything else offers download and prefetch; none
            // appear while the cache service is unbound.
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(11, index, 0, R.string.audio_context_menu_prefetch);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; if writing is now allowed and an
     * operation is pending, the chain continues with the storage permission check, otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons; play, pause and stop go to the service as intents, while
     * previous and next move only the local selection when the service is not playing this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // The play intent carries the playlist's current index, or 0 without a
                        // playlist, plus a player type of 0, after the service has been given this
                        // playlist.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // The service is on another playlist, so only the local selection moves
                        // and the list is redrawn to show it.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode rather than the playlist, so it flips
                    // whatever the preferences hold.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                    // OFF, with a toast naming the new mode.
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches the context menu built by onCreateTrackContextMenu; the item id is the playlist
     * index, -1 or an unknown group goes to the superclass, and each known group reports the event
     * as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean b = false;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Setting a sound first needs write-settings access and then storage permission;
                // without the first, the system screen is opened and onActivityResult continues
                // the chain.
                case 1: { // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    b = true;
                }
                break;
                case 2: { // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    b = true;
                }
                break;
                case 3: { // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    b = true;
                }
                break;
                // Shares the selected track's text with any app that accepts plain text; if the
                // built text is empty, the listening_to string with the app name is shared
                // instead.
                case 4: { // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String track = buildNowPlayingText(audioItem);
                                if (track.length() == 0) track = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio199660.this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    b = true;
                }
                break;
                // Only records the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog when that dialog is displayed.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    b = true;
                }
                break;
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem item6 = playlist.getItem(index);
                        if (item6 != null) {
                            // Live streams and items that are not downloadable are skipped; when
                            // bound, the cache service is called directly, and its third argument
                            // matches the AUTOPLAY extra sent when unbound.
                            if (item6.isDownloadable() && !item6.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item6.uri, false, true);
                                } else {
                                    // Cache service not bound, so send the request by intent
                                    Intent intent = new Intent(
                                            "com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item6.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    b = true;
                }
                break;
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem item7 = playlist.getItem(index);
                        if (item7 != null) {
                            if (item7.isDownloadable() && !item7.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // Same as the previous group but with auto-play off, both for
                                    // the direct call and for the intent extra.
                                    cacheService.startDownload(item7.uri, false, false);
                                } else {
                                    // Cache service not bound, so send the request by intent
                                    Intent intent = new Intent(
                                            "com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item7.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    b = true;
                }
                break;
                // Cancelling needs a bound cache service; when it is unbound nothing is sent.
                case 13: { // Stop download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item8 = playlist.getItem(index);
                            if (item8 != null) cacheService.cancelDownload(item8.uri);
                        }
                    }
                    b = true;
                }
                break;
                case 14: { // Play
                    playTrackAt(index);
                    b = true;
                }
                break;
                case 15: { // Play
                    playTrackAt(index);
                    b = true;
                }
                break;
                case 16: { // Pause
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; other rows are ignored but still reported as
                    // handled.
                    if (audioService != null && playlist != null) {
                        boolean b2 = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (b2) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    b = true;
                }
                break;
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean b2 = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (b2) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    b = true;
                }
                break;
                // For the playing track it seeks to 0 and resets the saved cache progress; for any
                // other row it only resets the cache progress, and the list is redrawn when either
                // happened.
                case 18: { // Rewind to start
                    if (audioService != null && playlist != null) {
                        boolean b2 = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            b2 = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                b2 = true;
                            }
                        }
                        if (b2) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                b = true;
                break;
                case 19: { // Delete cache
                    if (playlist != null) {
                        AudioItem item9 = playlist.getItem(index);
                        if (item9 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item9.uri);
                            } else {
                                // Cache service not bound, so send the request by intent
                                Intent intent = new Intent(
                                        "com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item9.uri);
                                startService(intent);
                            }
                        }
                    }
                    b = true;
                }
                break;
                default:
                    b = super.onContextItemSelected(item);
                    break;
            }
        } else {
            b = super.onContextItemSelected(item);
        }

        return b;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved dialog and menu state, and then either builds the playlist locally or leaves loading
     * to the PlaylistManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199660_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAppNameId(this);

        boolean restoringGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO_KEY);
            // A restore counts as mid-fetch when an item was pending or the info dialog was
            // showing; either case changes the maximum age passed to the load request below.
            restoringGettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        needsPlaylistRefresh = false;
        // If the manager is not already loading, an expandable playlist is requested from it and a
        // plain one is built from the resource arrays and shown at once; otherwise the flags are
        // recomputed on a fresh start and the spinner is shown if an expansion is running.
        if (!Audio199660_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199660_track_types,
                    R.array.Audio199660_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start with no dialog passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as
                // the maximum age; a recreation during a track info fetch or display passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !restoringGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.cacheKey = "Audio199660/playlist_673933_627090_199660";
                ex = ex.addTracks(this, R.array.Audio199660_track_files, R.array.Audio199660_track_titles,
                                R.array.Audio199660_track_descriptions, R.array.Audio199660_track_types);
                ex.expandMode = Playlist.ExpandMode.AUTOMATIC;
                ex.shuffleMode = getShuffleMode();
                ex.repeatMode = getRepeatMode();
                ex.ownerClassName = this.getClass().getName();
                // The locally built list gets the stored shuffle and repeat modes and is handed to
                // refreshList immediately, with no manager round trip.
                playlist = ex.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199660_track_types,
                        R.array.Audio199660_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio199660_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) lastRotation = d.getRotation();

        // Uses the theme's colors until onToolbarSwatchReady supplies an accent swatch.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs; the info dialog clears showingTrackInfo on OK or cancel, and
     * the progress dialog's cancel stops a running fetch and discards itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling acts only when a task is stored; the task is interrupted
                            // with cancel(true) and the pending item is dropped so a later save
                            // does not restart it.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon; when sharing is disabled the item is
        // removed instead.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when the playlist can be expanded, and a spinner requested
        // before the menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink timer, cancels any info fetch and drops the service reference so no callback
     * works on a destroyed activity through them.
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

    /**
     * Handles the action bar: share builds now-playing text, refresh saves the scroll position
     * then expands, and the mode items change shuffle or repeat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        switch(item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // Text comes from the service when it has a track, skipping the no_track
                // placeholder and adding a shareable uri; otherwise it comes from the playlist's
                // current item, and if still empty the app-name text is used.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Audio199660.this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                b = true;
                break;
            }
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                b = true;
                break;
            // The shuffle entries leave b false, so the superclass handler is also consulted and
            // its result returned.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
        }
        return b || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track every time the activity leaves the foreground,
     * so refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before each display of a managed dialog, so the info dialog always shows the latest
     * field values and each display of the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Update dialogs with current data, since they may have changed by now
        switch(dialogId) {
            case DIALOG_TRACK_INFO: {
                // Each of artist, album, year, stream status and description follows one pattern:
                // a non-empty value shows its heading, rule and text, and an empty or null value
                // hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            txtTitle.setText(trackInfoTitle);
                        } else {
                            txtTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View txtHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View txtLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView txtField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (txtHeading != null) txtHeading.setVisibility(View.VISIBLE);
                        if (txtLine != null) txtLine.setVisibility(View.VISIBLE);
                        if (txtField != null) {
                            txtField.setText(trackInfoArtist);
                            txtField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtHeading != null) txtHeading.setVisibility(View.GONE);
                        if (txtLine != null) txtLine.setVisibility(View.GONE);
                        if (txtField != null) txtField.setVisibility(View.GONE);
                    }

                    txtHeading = trackInfoView.findViewById(R.id.album_heading);
                    txtLine = trackInfoView.findViewById(R.id.album_line);
                    txtField = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (txtHeading != null) txtHeading.setVisibility(View.VISIBLE);
                        if (txtLine != null) txtLine.setVisibility(View.VISIBLE);
                        if (txtField != null) {
                            txtField.setText(trackInfoAlbum);
                            txtField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtHeading != null) txtHeading.setVisibility(View.GONE);
                        if (txtLine != null) txtLine.setVisibility(View.GONE);
                        if (txtField != null) txtField.setVisibility(View.GONE);
                    }

                    txtHeading = trackInfoView.findViewById(R.id.year_heading);
                    txtLine = trackInfoView.findViewById(R.id.year_line);
                    txtField = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (txtHeading != null) txtHeading.setVisibility(View.VISIBLE);
                        if (txtLine != null) txtLine.setVisibility(View.VISIBLE);
                        if (txtField != null) {
                            txtField.setText(trackInfoYear);
                            txtField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtHeading != null) txtHeading.setVisibility(View.GONE);
                        if (txtLine != null) txtLine.setVisibility(View.GONE);
                        if (txtField != null) txtField.setVisibility(View.GONE);
                    }

                    txtHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    txtLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (txtHeading != null) txtHeading.setVisibility(View.VISIBLE);
                        if (txtLine != null) txtLine.setVisibility(View.VISIBLE);
                        if (txtField != null) {
                            txtField.setText(trackInfoShoutcast);
                            txtField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtHeading != null) txtHeading.setVisibility(View.GONE);
                        if (txtLine != null) txtLine.setVisibility(View.GONE);
                        if (txtField != null) txtField.setVisibility(View.GONE);
                    }

                    txtHeading = trackInfoView.findViewById(R.id.description_heading);
                    txtLine = trackInfoView.findViewById(R.id.description_line);
                    txtField = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (txtHeading != null) txtHeading.setVisibility(View.VISIBLE);
                        if (txtLine != null) txtLine.setVisibility(View.VISIBLE);
                        if (txtField != null) {
                            txtField.setText(trackInfoDescription);
                            txtField.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the layout has been updated
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (txtHeading != null) txtHeading.setVisibility(View.GONE);
                        if (txtLine != null) txtLine.setVisibility(View.GONE);
                        if (txtField != null) txtField.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the fetch for the pending item: live streams use MetadataFetchTask unless the
            // last fetch for that uri failed, assets use AssetInfoTask, and other items use
            // RemoteInfoTask.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            // The callback may run off the UI thread, so it only clears the task
                            // fields and posts the rest; a null result records the uri in
                            // lastBadHtml and any other result clears it.
                            MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                                @Override
                                public final void onLoaded(final ShoutcastInfo info) {
                                    Audio199660.this.pendingTrackInfoItem = null;
                                    Audio199660.this.trackInfoTask = null;
                                    if (Audio199660.this.handler != null) {
                                        Audio199660.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // When the status page can't be read, the stream is
                                                // kept in lastBadHtml. Any other result clears it.
                                                // The value is saved and restored with the instance
                                                // state.
                                                if (info == null) {
                                                    Audio199660.this.lastBadHtml = item.uri;
                                                } else {
                                                    Audio199660.this.lastBadHtml = null;
                                                }
                                                Audio199660.this.showTrackInfo(item, info);
                                            }
                                        });
                                    }
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            this.trackInfoTask = task;
                            String[] uriArray = new String[1];
                            uriArray[0] = item.uri;
                            task.execute(uriArray);
                        } else {
                            // This stream's last fetch failed, so the dialog opens with the empty
                            // info object and no network request.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        // Shared by the asset and remote tasks; a null result leaves artist, album
                        // and year empty, and the dialog then hides those rows.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                Audio199660.this.pendingTrackInfoItem = null;
                                Audio199660.this.trackInfoTask = null;
                                if (Audio199660.this.handler != null) {
                                    Audio199660.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio199660.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Audio199660.this.trackInfoTitle = item.title;
                                            Audio199660.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            Audio199660.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            Audio199660.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            Audio199660.this.trackInfoDescription = item.description;
                                            Audio199660.this.trackInfoShoutcast = "";
                                            Audio199660.this.trackInfoScrollY = 0;
                                            Audio199660.this.showingTrackInfo = true;
                                            Audio199660.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.trackInfoTask = task;
                            try {
                                AssetManager assetManager = getAssets();
                                String trackFilename = item.uri;
                                // Assets live under the playlist's folder when one is set, so
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFilename = folder + "/" + trackFilename;
                                }

                                AssetFileDescriptor[] fdArray = new AssetFileDescriptor[1];
                                fdArray[0] = assetManager.openFd(trackFilename);
                                task.execute(fdArray);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Track info fetch failed, so clean up resources
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.trackInfoTask = task;
                            String[] uriArray = new String[1];
                            uriArray[0] = item.uri;
                            task.execute(uriArray);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry for the stored shuffle mode and the stored repeat mode; any
     * unexpected repeat value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem2 = subMenu.findItem(itemId);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem2 = subMenu.findItem(itemId);
                if (menuItem2 != null) menuItem2.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the operation codes from checkStoragePermission; a grant sets the
     * sound for the stored index, and the pending pair is cleared for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * For expandable playlists it refreshes the ad and checks the manager's saved status: EXPANDED
     * rebuilds the playlist and SAVED reloads it when older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio199660_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
     * Saves the info dialog's fields, the pending fetch item and the menu flags; the scroll offset
     * is read from the live dialog only while it is showing, otherwise the key is absent and
     * onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PENDING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the cache and playback services and registers the three receivers; each receiver is
     * registered only while its field is null, so a second onStart without onStop does not
     * register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            // Binding with the START action and BIND_AUTO_CREATE creates the service when needed;
            // serviceBinding stops another bind request until onStop resets it.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // With no service yet this only disables the seek bar; onServiceConnected calls it again
        // once the binding completes.
        updateSeekBar();
    }

    /**
     * Undoes onStart: unbinds both services, unregisters the receivers, cancels the cache task,
     * drops cached views and stops the spinner, and saves an expandable playlist unless the
     * manager is already saving.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (playlistExpandable && !Audio199660_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        stopRefreshAnimation();
    }

    /**
     * A primary swatch of -1 leaves the controls background unchanged; the accent swatch goes to
     * applyTheme, where -1 falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the playlist in the background and reports whether anything
     * changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheStateTask extends AsyncTask<AudioItem, AudioItem, Boolean> {
        Audio199660 activity;

        @Override
        protected final Boolean doInBackground(AudioItem... params) {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The flag names do not describe the effect: a downloaded entry keeps its flag
                // only when caching is enabled and its file exists, otherwise setDownloaded(false)
                // clears it and a refresh is requested.
                boolean deleteAfterSync = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Some tasks are only undertaken for the current track, so get that first
                    AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioURI = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            if (activity.cacheService.hasItem(audioURI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioURI);
                                if (cacheItem.downloaded) {
                                    boolean deleteItem = false;

                                    if (deleteAfterSync) {
                                        deleteItem = activity.cacheService != null && audioURI != null
                                                && audioURI.length() > 0 && (new File(activity.cacheService.getFilePath(audioURI))).exists();
                                    }

                                    if (!deleteItem) {
                                        activity.cacheService.setDownloaded(audioURI, false);
                                        needsRefresh = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started; otherwise any entry marked playing or
                                // streaming that is not the current track of this playlist is
                                // reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistIsPlaying || !isCurrentTrack) {
                                            activity.cacheService.setStatus(audioURI, CacheItem.CacheState.STOPPED);
                                            needsRefresh = true;
                                        }
                                    }
                                }
                            }

                            // The current track's cache state then mirrors the service: STREAMING
                            // or PLAYING while playing, and PAUSED while paused; a stopped service
                            // leaves it unchanged.
                            if (playlistIsPlaying) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(audioURI, CacheItem.CacheState.STREAMING);
                                            needsRefresh = true;
                                        } else {
                                            activity.cacheService.setStatus(audioURI, CacheItem.CacheState.PLAYING);
                                            needsRefresh = true;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.cacheService.setStatus(audioURI, CacheItem.CacheState.PAUSED);
                                            needsRefresh = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-flag check runs, with the
                    // same keep-or-clear rule as above.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            boolean deleteItem = false;
                            String audioURI = item.uri;

                            if (activity.cacheService.hasItem(audioURI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioURI);
                                if (cacheItem.downloaded) {
                                    if (deleteAfterSync) {
                                        deleteItem = activity.cacheService != null && audioURI != null
                                                && audioURI.length() > 0 && (new File(activity.cacheService.getFilePath(audioURI))).exists();
                                    }

                                    if (!deleteItem) {
                                        activity.cacheService.setDownloaded(audioURI, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Boolean needsRefresh) {
            // A cancelled task or a scan with no changes leaves the list alone.
            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist; state
     * changes update buttons, seek bar, blink timer and title and then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                boolean sendRefreshBroadcast = false;

                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        // A missing or unknown state name makes valueOf throw, and the broadcast
                        // is dropped without touching the views.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    sendRefreshBroadcast = true;

                    switch (state) {
                        // Preparing shows the new title, the pause button and a steady 0:00;
                        // Paused starts blinking; Playing restarts the seek bar updates.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the bar and time, shows play, and blanks the title unless
                        // it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the service is stopped and the title shows
                    // something else, the new text is replaced by an empty title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        // If the service is stopped, don't show the extra text
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

                if (sendRefreshBroadcast) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both result actions show the MESSAGE extra from SetRingtoneService as a long toast when it
     * is present.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
     * failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old one; a service with no list also counts as playing it.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio199660_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the stored modes, is synced to the service, shown, and
                    // saved again so the file holds those modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the seek bar is refreshed, and a paused service playing this
                    // list restarts the blink timer.
                    updateSeekBar();

                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio199660_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Handled like a load but without saving here, since expandPlaylist already
                    // asks the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev627090.app673933.Audio199660.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
