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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows come back to onItemClick and
 * onCreateTrackContextMenu.
 */
public class Audio199706 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * The ids go to showDialog, onCreateDialog and onPrepareDialog. Showing DIALOG_WAIT_TRACK_INFO
     * starts a metadata fetch inside onPrepareDialog, and the fetch result later replaces it with
     * DIALOG_TRACK_INFO through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Builds the share text for one item: the title, then any album, artist and year in
     * parentheses, then a shareable URI, all wrapped in the listening_to format string. For
     * example, title "Song" with artist "Band", year "1999" and an empty album gives "Song (Band,
     * 1999)" before the wrapping. A null item, or one with neither title nor URI, wraps an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String trackName = item.title;

            // A title is required for the parenthesised details; an item with an empty or null
            // title falls through to the URI-only branch below.
            if (trackName != null && trackName.length() > 0) {
                result = trackName;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty. The fields keep the fixed order album, artist, year, separated by ",
                // ", so no leading comma can appear whichever ones are missing.
                if (haveAlbum || haveArtist || haveYear) {
                    result = trackName + " (";

                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) result += ", " + artist;
                        if (haveYear) result += ", " + year;
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) result += ", " + year;
                    } else if (haveYear) {
                        result += year;
                    }

                    result += ")";
                }
                // The URI is appended after a single space only in the titled branch and only when
                // the item reports a shareable URI, so links to local assets stay out of the
                // shared text.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                // An untitled item is represented by its URI alone, with no details and no
                // parentheses; when the URI is empty too, the result stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }

        }

        // Wrapping happens in every case, including a null item, so callers receive the formatted
        // sentence rather than the bare title.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Holds a ringtone request while dialogs, the permission prompt or the system settings screen
     * are open. The request code 1, 2 or 3 selects ringtone, notification or alarm, and the track
     * type holds the playlist index of the chosen row. -1 in either field means nothing is
     * pending, and both fields are reset together after each outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;

    /**
     * On API 23 and later, writing a system sound needs the user-granted WRITE_SETTINGS permission
     * checked with Settings.System.canWrite; earlier releases grant it at install, so the check
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Second step of the ringtone flow, reached after write-settings access is confirmed. The
     * request is stored first because, when the storage permission is missing, the outcome arrives
     * later in onRequestPermissionsResult or one of the dialog callbacks. When the permission is
     * already held, setAsSound runs at once and the stored request is cleared.
     */
    private void checkStoragePermissionThenSet(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionTrackType = type;
        // Without WRITE_EXTERNAL_STORAGE the sound cannot be copied out, so the request is
        // deferred until the user answers the permission prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first and
            // only the OK button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored permissionRequestCode is used as the request
                                        // code so onRequestPermissionsResult can map the answer
                                        // back to the right sound type.
                                        ActivityCompat.requestPermissions(Audio199706.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // Cancel, or any other button value, drops the pending request
                                    // so a later permission result cannot act on stale state.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly, passing the same request code that
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the three RingtoneManager types; any other code sets
            // nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * Completes a storage permission request. The request code picks the sound type and the stored
     * permissionTrackType supplies the playlist index. An empty grantResults array, as returned
     * when the request is interrupted, or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked because each request asks for the single
                // WRITE_EXTERNAL_STORAGE permission.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Codes outside 1 to 3 belong to the base activity and are passed on unchanged.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass, so it cannot leak into the next request.
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * Refresh the playlist, expanding it if necessary.
     *
     * @param maxAgeMillis the maximum allowable age in milliseconds of the saved playlist data.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file, rejecting data older
        // than maxAgeMillis. The answer returns to PlaylistManagerReceiver as PLAYLIST_LOADED,
        // which installs the playlist, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        // onCreate passes 0 while track info is being shown or fetched and one day otherwise.
        Intent msgIntent = new Intent(
                "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.action.LOAD",
                null,
                this,
                Audio199706_PlaylistManager.class);

        // The same file name is used by savePlaylist and expandPlaylist, so all three operations
        // work on one saved playlist.
        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199706_playlist.json");
        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(msgIntent);
    }

    /**
     * Handle a click on a list item.
     * <p/>
     * Inherited from PlaylistAdapter.ItemClickListener.
     *
     * @param position The position clicked in the list.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored instead of being sent to the service.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Set up the context menu appropriate for the item at the indicated position.
     * <p/>
     * Inherited from PlaylistAdapter.TrackContextMenuListener.
     *
     * @param menu The menu to populate.
     * @param id   The position of the item in the list.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        // The group id of each entry encodes the action and the item id carries the row position;
        // onContextItemSelected switches on the group and reads the position back from the item
        // id. Group 6 opens track info, 1 to 3 set sounds, 4 shares, and 11, 12, 13 and 19 drive
        // the download cache.
        int position = id;

        // Positions outside the playlist produce an empty menu, so no action can later act on an
        // invalid index.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // A row with an item gets its title as header and a track-info entry; a null item
                // only gets the generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, because setAsSound refuses ringtones on
            // devices whose phone type is NONE.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Download entries need a downloadable item and a bound cache service, because their
            // state is read from the service here.
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                // A queued or running download offers only cancel (group 13).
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

    private CacheLoader.CacheListener pendingLoader;

    /**
     * Dark primary colour from onToolbarSwatchReady, painted behind the music controls bar.
     */
    private int toolbarSwatch;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this activity shows. It may be a different object from the one the service
     * plays; isPlayingThisPlaylist compares the two with isSamePlaylist.
     */
    private Playlist playlist;

    /**
     * Colour for the controls and labels, here a mostly opaque white (alpha 0xDF).
     * applyToolbarTheme overwrites it from the toolbar theme or the swatch colour.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Dimmer colour for inactive shuffle and repeat indicators, recomputed in applyToolbarTheme
     * from the theme's secondary text colour.
     */
    private int accentColor = textColor;

    private static boolean sInitialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static ParentNavigator sParentChecker = new ParentNavigator();

    /**
     * The current playback technique for the app.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onRestart reloads or re-expands, whether onStop saves, and it is kept across recreation in
     * the instance state.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item while it is shown, or null when the menu has not been created yet or
     * the refresh action was removed; showRefreshProgress falls back to progressPending in that
     * case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner once the item appears, and the flag survives recreation.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps the refresh action; it is set for expandable playlists and
     * restored from the instance state.
     */
    private boolean needRefreshAction;

    /**
     * When true, the next refreshList or service connection starts playing track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound is true while mConnection is connected. bindRequested marks a bind already in
     * flight so onStart and playTrackAt do not bind twice before onServiceConnected; onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Playback service obtained from the binder in onServiceConnected. Many methods test it for
     * null because it stays unset until the bind completes and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Download cache service, set while cacheConnection is bound. The context menu and
     * CacheRefreshTask read it, and download actions fall back to start intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache states started on cache connection and cancelled in
     * onStop.
     */
    private CacheRefreshTask cacheTask;

    // Text last shown as the track title.
    private String statusText;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True while the track-info dialog should be on screen. It is saved across recreation and
     * makes onCreate reload the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Feature switches, initialised to true, that gate both the context menu entries and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action and pins it to the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameId; it is passed to AppInfo.getAppName
     * when share text falls back to the app name.
     */
    int fallbackColor = -1;

    /**
     * Created with the activity on the main thread; track-info callbacks post through it so
     * dialogs are shown and removed on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and re-applied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose information is being fetched. It is parcelled into the saved state so onCreate
     * can resume the fetch, and showTrackInfo and cancellation clear it.
     */
    AudioItem pendingItem;
    /**
     * Fetch task in progress; the wait dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Marked volatile because it is read from task callbacks as well as the UI thread.
     * isTrackInfoChanged compares a live stream URI against it, and a match skips the network
     * fetch.
     */
    volatile String lastBadHtml;

    /**
     * Reads the repeat mode from the shared AudioActivity preferences, defaulting to OFF when no
     * value is stored. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        // The same preferences file and keys are written by setRepeatMode and setPlaylistMode, so
        // the two ends must stay in step.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // This fallback chain runs only if no mode was obtained: the playlist's mode, then the
        // service's, then OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Shuffle counterpart of loadRepeatMode: the PLAYLIST_MODE key defaults to SEQUENTIAL, and the
     * same null fallback chain applies.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Records the list scroll position and playback cursor in the activity's private preferences;
     * refreshList later scrolls back to listIndex. It runs from onPause and before a manual
     * refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible, NO_POSITION
            // (-1) is replaced by 0 so the scroll restore stays in range.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while the service is unbound, no playlist is loaded, or the service plays some other
     * playlist; receivers and buttons use it to ignore events meant for other screens.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's, refreshes the seek bar and indicators, and resumes blinking if playback is
     * paused.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marks the bind complete; bindRequested stays set until onStop resets both flags.
            serviceBound = true;

            // Runs first so the seek bar, times and play or pause buttons reflect the service
            // state before any playlist handover.
            updateSeekBar();

            // Paused playback resumes the blinking current-time label that the paused state shows.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) statusBlinker.start();
            }

            // Reconciles the playlist only when the activity already has one; otherwise
            // PlaylistManagerReceiver hands it over later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist receives this one at position 0 with
                // autoplay off, so binding alone never starts playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays the same playlist, the activity adopts the
                    // service's object so its index and state are shared, and the adapter is
                    // pointed at it. A different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that completed before the bind starts track 0 now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators come from persisted preferences rather than the playlist object, matching
            // what onClick toggles.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache. On connect it calls playItem with the cache data file name
     * and starts CacheRefreshTask, which brings cache states in line with the playlist and the
     * playback service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in this process, we can
            // cast the IBinder and get ourselves a reference to the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set before the task starts so onStop knows to unbind.
            cacheBound = true;
            cacheService.playItem("Audio199706_cache.dat");
            // The task reads the playlist and both services through this activity reference, which
            // is assigned before execute so doInBackground never sees null.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio199706.this;
            cacheTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared so the next onStart binds again.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkOn flips after each tick, alternating visible and invisible; starting from
                // false, the first tick hides the label.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Phase of the pause blink; it is not reset when blinking stops, so callers set the label
     * visible themselves after stopping.
     */
    private boolean blinkOn = false;

    /**
     * Reports SetRingtoneService results as a long toast for both RINGTONE_SET and ERROR
     * broadcasts; a broadcast without a MESSAGE extra shows nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action);
            }
            // The message text is taken from the extra as is, so the service decides the success
            // or error wording.
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with the persisted modes and update the service and views; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING stops the spinner. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load from the saved file: the playlist is adopted, written back with savePlaylist,
            // and the seek bar and blink state are updated.
            if ("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true when the service has none or plays the same one, which
                // allows the direct setPlaylist below.
                boolean playlistChanged = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences so a loaded file cannot override the user's current
                // shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes the playlist through its static slot rather than in the
                // intent; a null slot leaves the activity untouched.
                Playlist loadedPlaylist = Audio199706_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setServicePlaylist carries the service's current track over to the new
                    // object before the list is redrawn.
                    setServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saving here writes the freshly loaded playlist back through the manager,
                    // which answers with PLAYLIST_SAVED.
                    savePlaylist();

                    // When the service had no playlist or the same one, it is handed the new
                    // object directly and restarts at position 0.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        // Blinking restarts only if the service is paused on this playlist.
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (statusBlinker != null) statusBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example because the file was missing or older than
                // the maximum age, so the track resources are expanded from scratch.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flag as in the LOADED branch, computed before the playlist is replaced.
                boolean playlistChanged = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio199706_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Unlike the LOADED branch, no savePlaylist call follows, because
                    // expandPlaylist asked the manager to save after expanding.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is stopped once the expanded
                // playlist arrives.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; the status string names a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the string names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // An expansion error stops the spinner; other error statuses are ignored
                        // here.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Translates playback service broadcasts into view updates: state changes switch buttons,
     * blink and seek bar, position updates move the seek bar, text updates set the title and
     * errors replace it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistAdapter adapter;
            int position;

            // Broadcasts for a playlist this activity is not showing are dropped, so another
            // screen's playback cannot change these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlaybackState constant name.
                String stateString = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");

                AudioService.PlaybackState state;
                // A missing extra reaches valueOf as null and throws NullPointerException, an
                // unknown name throws IllegalArgumentException; both abandon the broadcast.
                try {
                    state = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }

                switch (state) {
                    // Preparing shows the pause button, stops blinking, and resets progress to
                    // 0:00 while the new track loads.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((statusBlinker != null) && (currentTimeView != null)) {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Progress is reset because the previous track's position would otherwise
                        // remain until the first POSITION_CHANGED.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and shows the play button.
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((statusBlinker != null) && (currentTimeView != null)) {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text, so a
                        // stopped player keeps that message.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads duration and position through updateSeekBar, which also
                    // schedules the one-second progress poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((statusBlinker != null) && (currentTimeView != null)) {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused leaves the position in place and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // statusBlinker keeps running until a Preparing, Stopped or Playing state
                        // or onDestroy stops it.
                        if (statusBlinker != null) statusBlinker.start();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn because the adapter marks the playing row from the playlist
                // state; recyclerView is assumed set, as onCreate assigns it.
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same unit as the seek bar maximum taken from
                // getDuration, and defaults to 0 when absent.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text from the service becomes the title view text and statusText.
                String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, any other title is blanked unless
                // no_track is already showing, which matches the Stopped branch above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with the message; TRACK_CHANGED needs no
                // handling here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Finds the view on first use and caches it; a missing view leaves the call without effect.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Same lazy lookup as setTotalTime. The cached view is also the one statusBlinker hides and
     * shows.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Polls the service position while playing and reschedules itself every 1000 ms on the seek
     * bar's message queue. The chain stops at the first run where the service is not playing, or
     * when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // With no position the progress is set to -1, which the seek bar shows as
                        // empty, and the label reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Scheduling through seekBar.postDelayed ties the poll to that view;
                    // updateSeekBar starts a new chain when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fills the track-info fields from the item and optional stream metadata and shows the info
     * dialog. It may be called from a task callback, so the work is posted to the main handler;
     * pendingTask and pendingItem are cleared at once so cancellation and onSaveInstanceState no
     * longer see a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String eol = System.getProperty("line.separator");

                    // The wait dialog is removed, not just dismissed, so its next showDialog goes
                    // through onPrepareDialog again and starts a new fetch.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    // Compared by identity with ShoutcastInfo.empty(), so only that shared
                    // instance or null counts as no metadata.
                    if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {
                        // Without metadata the title is the item title alone and the stream
                        // section stays empty, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is appended after a blank line. For example, item
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online. Current and unique listeners, peak
                        // listeners, maximum listeners and bitrate follow, one per line.
                        trackInfoShoutcast = metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += System.getProperty("line.separator");
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + System.getProperty("line.separator");
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + System.getProperty("line.separator");
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + System.getProperty("line.separator");
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    // Artist, album and year are cleared, so those sections stay hidden in the
                    // dialog; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the views only
                    // while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, persists the mode and shows the message when one is given. The options menu
     * passes null, which suppresses the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode pPlaylistMode, String pMessage) {
        if (playlist != null) {
            playlist.shuffleMode = pPlaylistMode;
            // Selecting SHUFFLE reshuffles the activity's playlist each time; SEQUENTIAL only
            // changes the flag.
            if (pPlaylistMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // The service playlist gets the mode even when it is a different playlist from the one
        // shown here.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = pPlaylistMode;

            // The service playlist is shuffled only when no activity playlist exists or its order
            // differs from the activity's, so two lists that already share an order keep it after
            // the change.
            if ((pPlaylistMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(pPlaylistMode);

        // Persisting under PLAYLIST_MODE makes loadShuffleMode, onPrepareOptionsMenu and the next
        // onClick toggle see the new mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", pPlaylistMode.name());
                editor.commit();
            }
        }
        // Empty messages are skipped; showToast applies the same check.
        if ((pMessage != null) && (pMessage.length() > 0)) {
            showToast(pMessage);
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses the full text colour; SEQUENTIAL and any other value
     * restore the plain icon in the dimmer accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode pPlaylistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (pPlaylistMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the repeat icon and tint: ALL_TRACKS and ONE_TRACK are tinted with the text colour,
     * ONE_TRACK using the repeat-one icon; OFF and any other value use the plain icon with the
     * accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode pRepeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (pRepeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the playlist, updates the indicator and persists it
     * under REPEAT_MODE for loadRepeatMode. Any of the three targets may be absent and is then
     * skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode pRepeatMode, String pMessage) {
        if (audioService != null) audioService.setRepeatMode(pRepeatMode);
        if (playlist != null) playlist.repeatMode = pRepeatMode;
        updateRepeatIndicator(pRepeatMode);


        // Uses the same preferences file as loadRepeatMode, so the new mode survives restarts and
        // drives the next toggle in onClick.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", pRepeatMode.name());
                editor.commit();
            }
        }
        if ((pMessage != null) && (pMessage.length() > 0)) {
            showToast(pMessage);
        }
    }

    /**
     * Shows a message with OK and Cancel. Both buttons call the same click listener, which
     * switches on which; back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String pMessage,
                                   DialogInterface.OnClickListener pClickListener,
                                   DialogInterface.OnCancelListener pCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(pMessage)
                .setPositiveButton(android.R.string.ok, pClickListener)
                .setNegativeButton(android.R.string.cancel, pClickListener)
                .setOnCancelListener(pCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when the caller reports playing
     * and the service is playing this activity's playlist, so another playlist's playback shows
     * the play button here.
     */
    private void updatePlayPauseButtons(boolean pIsPlaying) {
        boolean isPlaying = pIsPlaying && isPlayingThisPlaylist();

        // Buttons are looked up lazily and cached; a layout without them makes the call a no-op.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a live stream whose URI equals it
     * skips the metadata request in onPrepareDialog.
     */
    private boolean isTrackInfoChanged(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * One reused toast, so quick toggles replace its text instead of queuing several toasts.
     */
    private Toast statusLabel = null;

    /**
     * Null or empty messages are ignored; the toast is created lazily with empty text and then
     * given the message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusLabel == null) {
                statusLabel = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusLabel != null) {
                statusLabel.setText(message);
                statusLabel.show();
            }
        }
    }

    /**
     * First step of the ringtone flow when WRITE_SETTINGS is not yet granted. The request is
     * stored, and OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues with the storage check.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionTrackType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: data URI opens the settings page of this package
                                // rather than the general list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                // onActivityResult matches request code 50 to resume the stored
                                // request.
                                startActivityForResult(intent, 50);
                                break;

                            // Declining clears the pending request, so a later settings result
                            // does nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
    }

    /**
     * Hands pPlaylist to the service while keeping the service's current track. If the service's
     * playlist matches the activity's playlist field, the matching search is skipped; if it is a
     * different playlist altogether, the service is left unchanged. Otherwise the current track is
     * located in pPlaylist, the player state is copied and the service receives the playlist at
     * position 0. A service without a playlist receives it directly.
     */
    private void setServicePlaylist(Playlist pPlaylist) {
        Playlist servicePlaylist;

        if ((audioService != null) && (pPlaylist != null)) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // The comparison uses the playlist field, not the parameter; callers pass the
                // field, so both are the same object.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different playlist belongs to some other screen, so the service keeps it
                    // and the method returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(pPlaylist)) {
                        return;
                    }

                    // The service index is kept when it still points at the track the service
                    // reports as current.
                    int position = servicePlaylist.getCurrentIndex();

                    // Otherwise the current item is searched in the new playlist, first as an
                    // item, then by URI. For example, a track at index 3 in the old list that
                    // moved to index 5 is found by indexOf and 5 is used.
                    if ((position == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // No current item leaves the position at -1, which isValidIndex rejects,
                        // so the new playlist keeps its own index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = pPlaylist.indexOf(currentItem);
                            if (position == -1) position = pPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            position = -1;
                        }
                    }

                    // Out-of-range results are ignored rather than set.
                    if (pPlaylist.isValidIndex(position)) {
                        pPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied so the adapter shows the same playing or paused
                // marker as the service.
                pPlaylist.playerState = audioService.getState();
            }
            // Start position 0 is set with every handover, as elsewhere in this class.
            audioService.setPlaylist(pPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * statusText keeps the last title for onSaveInstanceState and for the no_track comparisons in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        // The text is recorded even if the view is missing, so it can be shown after recreation.
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Recolours the controls. -1 means use the toolbar theme's text colour; any other value is
     * used as the text colour itself. The accent colour is then the theme's secondary text colour,
     * given textColor as an argument, and equals textColor when the theme attribute is missing.
     */
    private void applyToolbarTheme(int backgroundColor) {
        // When the theme attribute is missing, the current textColor is kept, which is the initial
        // white at first.
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // onToolbarSwatchReady passes the swatch background colour here.
            textColor = backgroundColor;
        }

        // accentColor starts equal to textColor, so a theme without toolbar_theme gives both
        // indicators the full colour.
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // Buttons and labels take the text colour; shuffle and repeat start with the accent
        // colour, and their update methods retint them per mode afterwards.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView stopButton = (ImageView) findViewById(R.id.pause);
        if (stopButton != null) stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(textColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(textColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(textColor);
    }

    /**
     * Copies a playlist track into the system ringtone, notification or alarm slot through
     * SetRingtoneService. External storage must be mounted, the index valid, the item not a live
     * stream, and a ringtone additionally needs telephony; each failure shows its own toast. The
     * service reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Unmounted or read-only storage is refused before the playlist is examined.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;

            // An invalid index leaves item null and produces the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // A live stream has no file to copy, so it cannot become a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // A ringtone on a device without a phone radio is refused; notification and
                    // alarm sounds are still allowed.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The playlist folder is sent with the item so the service can find asset
                    // tracks stored under it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localised name of a RingtoneManager type for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            // Any other type throws IllegalArgumentException; setAsSound receives only the three
            // types mapped from request codes 1 to 3.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Starts playback of one row. The cursor moves even without a service; playback needs both an
     * adapter item and a bound service. The first time, the play intent also serves to bind the
     * service.
     */
    private void playTrackAt(int position) {
        // The playlist cursor moves first so the adapter shows the selection even if the service
        // is missing.
        if (playlist != null) playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read from the adapter, so position must index adapter rows in the same order
        // as the playlist.
        if (adapter != null) item = (AudioItem) adapter.getItem(position);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Autoplay is turned off because the explicit play intent below carries the track
            // index.
            audioService.setAutoPlay(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // The service takes the track to start from the TRACK_INDEX extra.
            msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);

            startService(msgIntent);

            // Clearing the cached title view makes updateSeekBar reload the now-playing title
            // after this start.
            trackTitleView = null;

            // When not yet bound, the same intent binds the service and bindRequested blocks
            // another bind from onStart; once bound, the seek bar is refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(msgIntent,
                        mConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts a full expansion of the track resources in the playlist manager service and shows the
     * refresh spinner. An empty playlist with the cache key and current modes is published through
     * setCurrentPlaylist for the manager to fill; the result returns as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio199706_PlaylistManager.class);

        // The expander is built without adding tracks; the manager fills the playlist from the
        // resource arrays passed below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same cache key is used in onCreate when the playlist is built directly, so both
        // paths refer to one playlist.
        builder.cacheKey = "Audio199706/playlist_673933_627090_199706";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // ownerClassName records this activity's class name in the playlist built here.
        Playlist pendingPlaylist = builder.build();

        // The manager takes the playlist from this static slot rather than from the intent.
        Audio199706_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199706_track_files);
        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199706_track_titles);
        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199706_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199706_track_types);
        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199706_playlist.json");
        // Asking the manager to save after expanding is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msgIntent);

        // progressPending records the request if the refresh item is not available yet.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position, and handles a pending refresh by starting track 0.
     */
    private void refreshList() {
        SharedPreferences prefs;

        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio199706));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row stored by savePlaylistPosition, or row 0 when nothing is
                // stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays track 0 when the service is stopped, or paused while holding
            // a different playlist; playback already running on this playlist continues.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());

                // The local playlistChanged is true when the playlists are the same, so the paused
                // case applies only to a different playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistChanged)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Without the item, progressPending
     * stores the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request; a missing item is not an
     * error.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, time labels, title and play or pause buttons in line with the service.
     * The seek bar is enabled only when the service plays this activity's playlist; otherwise it
     * is disabled and keeps its old progress.
     */
    private void updateSeekBar() {
        // Looked up every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingThisPlaylist already checks the service for null; the duplicate check keeps
            // the branch readable.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values and seekTo use the
                    // service's position unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is loaded only when no title view is cached, as after playTrackAt
                    // or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 resets the bar to 0 and shows 0:00; an unknown duration
                    // also shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The one-second progress poll starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. Only user drags seek, and
                // only when this playlist is playing, although the label follows the thumb for any
                // user drag while the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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

                // The play or pause buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabling stops the user from dragging the thumb to seek another screen's
                // playback.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist to the shared JSON file through the playlist manager service,
     * which answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent(
                "com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.action.SAVE",
                null,
                this,
                Audio199706_PlaylistManager.class);

        msgIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199706_playlist.json");

        // The playlist is passed through the manager's static slot before the save request starts,
        // so the manager sees this object.
        Audio199706_PlaylistManager.setCurrentPlaylist(playlist);

        startService(msgIntent);
    }

    /**
     * Saves the state that onCreate reads back under the same keys: the pending item, lastBadHtml,
     * track-info dialog content and scroll, the spinner and refresh flags, expandability, and the
     * title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null pending item means a metadata fetch was running; onCreate restores it and the
        // fetch starts again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value stays in the field but is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // The spinner request survives recreation so a refresh still in progress shows its spinner
        // when the new menu appears.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The fields are restored in onCreate, which receives the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu, pins the share action with its icon when sharing is visible, and
     * keeps or removes the refresh action. A kept refresh item is captured so a deferred spinner
     * can start on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        MenuItem item;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // Sharing visible: the share action is kept on the toolbar; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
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

        // Only expandable playlists keep the refresh action; progressPending then starts the
        // spinner on the new item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes later spinner requests defer to progressPending instead
            // of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class is given the inflater and menu together with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position each time the activity pauses, ready for refreshList.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs after super.onPause, with the list and layout manager still attached.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is checked against the manager's
     * saved status: EXPANDED expands again and SAVED reloads the file if it is older than one day.
     * Other statuses, and non-expandable playlists, change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's status is read from storage here rather than from a broadcast.
            PlaylistStatus status = Audio199706_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved file younger than a day is loaded as it is; an older one is rejected,
                // leading to PLAYLIST_NOT_LOADED and a new expansion.
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the control buttons. Play sends the current index to the service, pause and stop
     * send actions, previous and next go through the service when it plays this playlist and
     * otherwise only move the local cursor, and the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist; PLAYER_TYPE 0 is passed in the intent.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service always receives this activity's playlist, replacing whatever
                    // another screen had loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent msgIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);

                    startService(msgIntent);

                }
            } else if (id == R.id.pause) {
                // Pause and stop do nothing until the service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While another playlist is playing, previous and next only move this playlist's
                // cursor and redraw the rows; no playback starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass()));
                } else {
                    // Without a playlist there is nothing to move, so an error toast is shown.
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode rather than the playlist object, so it
                // agrees with the indicator drawn from preferences.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen in a track's context menu. The group id selects the action and the
     * item id is the row position set in onCreateTrackContextMenu. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();

        // An item id of -1 carries no row, so the item belongs to another menu and the superclass
        // handles it.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. With write-settings access the storage check follows;
                // otherwise the settings dialog asks first. The inner break skips that request.
                case 1:
                    if (ringtoneEnabled) {
                        // canWriteSettings is re-checked on each selection because the user can
                        // revoke the permission in system settings at any time.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                // Share builds text from the selected row; a null playlist or item shows an error
                // toast and nothing is sent.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String nowPlaying = buildNowPlayingText(selected);
                                // An empty text is replaced by the listening_to sentence with the
                                // app name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, fallbackColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info stores the item and shows the wait dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // The item is kept in pendingItem, so onPrepareDialog and
                            // onSaveInstanceState can find it.
                            pendingItem = selected;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;

                // Group 11 passes true as both the last startDownload argument and the AUTOPLAY
                // extra; group 12 passes false. Items that are not downloadable or are live
                // streams are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // With the cache service bound it is called directly; the break skips
                            // the fallback intent.
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, true);
                                break;
                            }
                            // Without a bound cache service, a start intent delivers the request
                            // to AudioCacheService instead.
                            Intent msgIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", selected.uri);
                            msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                            startService(msgIntent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selected.uri, false, false);
                                break;
                            }
                            Intent msgIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", selected.uri);
                            msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                    }
                    break;

                // Cancel needs a bound cache service; without one the selection does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row, the same as tapping it.
                case 14:
                    playTrackAt(itemId);
                    break;

                case 15:
                    playTrackAt(itemId);
                    break;

                // Pause and stop act only on the row the service is playing from this playlist;
                // other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resetting progress seeks the service to 0 when the row is playing from this
                // playlist, and clears the stored cache progress for the row's URI when the cache
                // service is bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // The rows are redrawn only if something changed, which needs the playing
                        // row or a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // A row that is not playing only has its stored cache progress reset.
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete removes the cached copy through the service when bound, otherwise through
                // a DELETE start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent msgIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", selected.uri);
                            startService(msgIntent);
                        }
                    }
                    break;

                // The superclass result is returned directly, skipping the handled flag below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            // Any id of -1 is left entirely to the superclass.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Runs toolbar actions: share the now-playing text, stop, refresh, the shuffle and repeat
     * sub-menu choices, and a current-track request that shows the no-current-track toast.
     * Anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            // Share text comes from the service's current track when it has one, otherwise from
            // the playlist's current item, and finally from the app name.
            case R.id.share:
                String nowPlaying = "";

                // The service title is used unless it is empty or the no_track text; a shareable
                // URI is then appended after a space, even without a title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(
                                R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is formatted by
                    // buildNowPlayingText, provided an index is set.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With no text at all, the sentence names the app instead.
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, fallbackColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // Refresh saves the scroll position first, so refreshList can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle choices call setPlaylistMode with no message, so no toast appears;
            // handled stays false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices apply only when a playlist is loaded.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The item has no navigation behind it; it shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Unhandled items, including the shuffle choices, reach the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and the playback service. It returns whether any record changed, so onPostExecute redraws
     * the list only when needed.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Assigned by cacheConnection before execute; the task reads the playlist and both
         * services through it.
         */
        Audio199706 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            boolean deleteCache;
            boolean resumeDownloads;
            boolean isCurrentItem;

            // Nothing is done unless both a playlist and the cache service exist; the result is
            // then false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // A downloaded record is checked against the file only when this preference is on;
                // when it is off, fileExists stays false, so the record is marked not downloaded.
                deleteCache = CachePrefs.isCachingEnabled();
                resumeDownloads = CachePrefs.isAutoDownloadEnabled();
                // With a playback service, queued downloads, stale playing states and the current
                // item's state are also reconciled; without one, only the file check runs.
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays some other playlist, AudioItem.empty() is
                        // compared instead, and isCurrentItem is used only together with
                        // playingThisPlaylist, which is false here.
                        currentItem = AudioItem.empty();
                    }
                    int playlistCount = activity.playlist.size();

                    // The loop checks isCancelled on each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            // isSameTrack decides which row receives the service's playing,
                            // streaming or paused state.
                            isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // Only records marked as downloaded have a file to verify.
                                boolean needVerify = cacheItem.downloaded;
                                boolean fileExists = false;

                                // A missing file clears the downloaded mark so the row stops
                                // offering delete and offers download again.
                                if (needVerify) {
                                    if (deleteCache && (activity.cacheService != null) &&
                                            (path != null) && (path.length() > 0)) {
                                        String filePath = activity.cacheService.getFilePath(path);
                                        File file = new File(filePath);

                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(path, false);
                                        needUpdate = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download enabled, a record still queued from an
                                // earlier session is started again if the item is downloadable and
                                // not a live stream.
                                if (resumeDownloads &&
                                        (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    // A record left as PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current track of this playlist takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED when paused. A stopped
                            // service leaves the record as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file check runs, using the
                    // same rules as above.
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                boolean needVerify = cacheItem.downloaded;
                                boolean fileExists = false;

                                if (needVerify) {
                                    if (deleteCache && (activity.cacheService != null) &&
                                            (path != null) && (path.length() > 0)) {
                                        String filePath = activity.cacheService.getFilePath(path);
                                        File file = new File(filePath);

                                        fileExists = file.exists();
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(path, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The change flag is boxed because this raw AsyncTask returns Object to onPostExecute.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            boolean hasChanged = (Boolean) result;

            // A cancelled task, or one with nothing changed, leaves the list as it is.
            if (!isCancelled() && hasChanged && (activity.recyclerView != null)) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Tells the base activity that this screen is not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE; only a
     * device reporting PHONE_TYPE_NONE counts as having no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as having telephony, which keeps the ringtone entry offered.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Builds the screen: inflates the controls, wires listeners and the list, restores saved
     * state, and then either waits for a load already running in the manager, starts a load or
     * expansion, or builds the playlist directly from resources. Volume keys, the ad slot, the
     * rotation and the toolbar colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199706_activity_title);

        // The controls arrive through a ViewStub; if inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout rather than
            // receiving a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // recyclerView must exist in the layout, since it is used here and in several other
        // methods without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a value other than -1 is kept.
        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getAppNameId(this);
        }

        // Set when a track-info fetch or dialog was active before recreation, which forces a fresh
        // playlist load below.
        boolean resumePendingInfo = false;

        // Values come back under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item resumes the fetch; otherwise a showing dialog alone triggers
            // the same fresh load.
            if (pendingItem != null) {
                resumePendingInfo = true;
            } else {
                resumePendingInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reports its own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playback never starts on its own after creation; the flag waits for an explicit refresh.
        refreshPending = false;

        // If the manager is already loading or expanding, no new request starts; its broadcast
        // will deliver the result.
        if (Audio199706_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start, expandability is computed from the track resources and decides
            // whether refresh is offered; a restored state keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199706_track_types, R.array.Audio199706_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, deferred if the menu is not ready.
            if (Audio199706_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Nothing is running: an expandable playlist is loaded from the saved file, and the
            // result may lead to expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199706_track_types, R.array.Audio199706_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 forces a fresh load when track info was active; otherwise a
                // file up to one day old is accepted.
                refreshPlaylist(showingTrackInfo || resumePendingInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Just load what is in the tracks object.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // under the same cache key as expandPlaylist and shown without the manager.
                builder.cacheKey = "Audio199706/playlist_673933_627090_199706";
                builder = builder.addTracks(this, R.array.Audio199706_track_files, R.array.Audio199706_track_titles,
                        R.array.Audio199706_track_descriptions, R.array.Audio199706_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                // The built playlist reaches the service later, in onServiceConnected, when the
                // service has none or plays the same one.
                playlist = builder.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored in lastRotation for this instance.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colours; onToolbarSwatchReady may recolour later.
        applyToolbarTheme(-1);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The string "material" is passed unchanged to the shared parent checker.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stops blinking, cancels a running metadata fetch and drops the item and service references
     * so later callbacks find nothing to update.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusBlinker != null) {
            statusBlinker.stop();
        }

        // Cancelling with interruption lets a running fetch abort; its callback may still arrive
        // and post to the handler.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Binds both services and registers the three receivers, the counterpart of onStop, then
     * refreshes the seek bar from whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The cache service is bound again after each onStop; its connection starts
        // CacheRefreshTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player type is re-read on each start in case the preference changed.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while one is pending, for example after playTrackAt
        // has already bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent msgIntent = new Intent("com.mivorio.dev627090.app673933.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The bind intent carries the START action and PLAYER_TYPE 0.
            msgIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts must carry that category, or
            // none, to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService, both success and error, feed
        // SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // All five playlist manager results are listened for; PLAYLIST_SAVED reaches the receiver
        // but needs no action.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar may still be disabled here if the service has not connected yet;
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Creates the two dialogs on first use; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        // Other ids are left to the superclass.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the info dialog by OK or by cancel clears
                                // showingTrackInfo, so it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The wait dialog is an indeterminate spinner; cancelling it stops the fetch.
            case DIALOG_WAIT_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running, so the next
                        // showDialog builds and prepares it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;

            // Unknown ids return whatever the superclass creates.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each display. For the info dialog it fills the sections from the trackInfo
     * fields; for the wait dialog it starts the metadata fetch for pendingItem, whose callback
     * calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleLabel;
        TextView artistLabel;
        TextView albumLabel;
        TextView yearLabel;
        TextView shoutcastLabel;
        TextView descriptionLabel;
        View heading;
        View infoLine;

        AudioItem item;

        switch (id) {
            // Each section's heading, divider line and text are shown together when its text is
            // non-empty and hidden together otherwise, so the dialog lists only the fields that
            // have values.
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleLabel != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleLabel.setText(trackInfoTitle);
                        } else {
                            titleLabel.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album and year sections follow the same show-or-hide pattern;
                    // showTrackInfo leaves them empty, so they are normally hidden.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    infoLine = trackInfoView.findViewById(R.id.artist_line);
                    artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                        if (artistLabel != null) {
                            artistLabel.setText(trackInfoArtist);
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (infoLine != null) infoLine.setVisibility(View.GONE);
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    infoLine = trackInfoView.findViewById(R.id.album_line);
                    albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                        if (albumLabel != null) {
                            albumLabel.setText(trackInfoAlbum);
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (infoLine != null) infoLine.setVisibility(View.GONE);
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                        if (yearLabel != null) {
                            yearLabel.setText(trackInfoYear);
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (infoLine != null) infoLine.setVisibility(View.GONE);
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setText(trackInfoShoutcast);
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (infoLine != null) infoLine.setVisibility(View.GONE);
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
                        if (descriptionLabel != null) {
                            descriptionLabel.setText(trackInfoDescription);
                            descriptionLabel.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (infoLine != null) infoLine.setVisibility(View.GONE);
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch appropriate for the item: Shoutcast metadata for live streams,
            // asset or remote file information otherwise.
            case DIALOG_WAIT_TRACK_INFO:
                item = pendingItem;
                if (item != null) {
                    final AudioItem item1 = item;
                    // Live streams fetch stream metadata, unless their URI equals lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        // pendingItem and pendingTask are set before execute so cancellation and
                        // onSaveInstanceState can see the running fetch.
                        if (isTrackInfoChanged(item.uri)) {
                            pendingItem = item;
                            // The callback passes the fetched metadata straight to showTrackInfo.
                            MetadataFetchTask.LoadListener callback = new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onLoaded(ShoutcastInfo metadata) {
                                    showTrackInfo(item1, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // With no fetch, the empty metadata instance makes showTrackInfo hide
                            // the stream section.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // For files, the callback ignores the loaded info and passes empty
                        // metadata, so the dialog shows only the item title and description.
                        pendingItem = item;
                        MetadataFetchTask.LoadListener callback = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item1, ShoutcastInfo.empty());
                            }
                        };

                        // Assets are opened from the APK and handed to AssetInfoTask; other URIs
                        // go to RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // Assets under a playlist folder are opened by the joined path;
                                // for example folder "audio" and URI "t1.mp3" give "audio/t1.mp3".
                                // An empty or null folder leaves the URI as it is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the info dialog still opens, posted to the main handler, with
                                // empty metadata.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item1, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are handled by RemoteInfoTask with the same callback.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, for example when the dialog is restored after the fetch
                    // finished, means nothing can be fetched, so the wait dialog is removed in a
                    // runnable posted to run after this method returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the persisted modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // SHUFFLE and any unknown mode check the shuffle-on entry.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF and any unknown mode check the repeat-off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Releases what onStart acquired: both service bindings, the cache task and the three
     * receivers. An expandable playlist is saved unless the manager is already saving or expanding
     * it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // cacheBound is cleared so onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The manager is skipped while busy so a running save or expansion is not overlapped by
        // another.
        if (playlistExpandable && !Audio199706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled because the cache service has just been unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both bind flags reset, so the next onStart binds a fresh connection.
        if (serviceBound) {
            unbindService(mConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and its field nulled, which allows onStart to register a
        // new one.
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

        // Cached views are dropped; updateSeekBar and the setters look them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner state is cleared; a refresh still in progress when the activity starts again
        // is shown by onCreate only if it is recreated.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when returning from the system write-settings screen.
     * Continues a pending ringtone request if the permission is now granted.
     *
     * @param requestCode 50 for the write-settings request.
     * @param resultCode  the result code returned by the activity.
     * @param data        the intent returned by the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The stored request continues only if both fields are set; a cleared request does
                // nothing even when access was granted.
                if ((permissionRequestCode != -1) && (permissionTrackType != -1)) {
                    checkStoragePermissionThenSet(permissionRequestCode, permissionTrackType);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        }
        // The superclass also receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives colours picked from the toolbar artwork. A dark primary colour other than -1 paints
     * the controls bar, and the background colour is passed to applyToolbarTheme, where -1 means
     * the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int backgroundColor) {
        // -1 means no colour was picked, so the controls bar keeps its layout background.
        if (primaryDarkColor != -1) {
            toolbarSwatch = primaryDarkColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        // Passing the background colour makes it the text colour of the controls, with the accent
        // derived from the theme.
        applyToolbarTheme(backgroundColor);
    }
}
