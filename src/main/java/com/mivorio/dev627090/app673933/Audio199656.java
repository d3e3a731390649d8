/*
 * Runs a music playlist screen. It lists the tracks in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for downloads, and mirrors their state in a control bar with a
 * seek bar, times, play/pause, shuffle and repeat indicators. The playlist is either built at once
 * from resource arrays or obtained through Audio199656_PlaylistManager, whose broadcasts replace
 * the playlist field and hand it to the player through syncPlaylist. onStart binds and registers;
 * onStop unbinds and unregisters. Context menu items carry the action in their group id and the
 * row index in their item id, and ringtone actions pass through a write-settings then storage
 * permission chain.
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
 * The activity is its own click listener for the control bar buttons. It is also the adapter's
 * row-tap and row-context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackContextMenu with a playlist index.
 */
public class Audio199656 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    // context menu groups
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    /**
     * These values are used as menu group ids in onCreateTrackContextMenu, while the item id
     * carries the playlist row index. onContextItemSelected switches on the group. The download
     * entries are added with the literal numbers 11, 12, 13 and 19, so those numbers and these
     * constants have to stay equal.
     */
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_PRECACHE = 11;
    private static final int ACTION_PREBUFFER = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_JUMP_TO_TRACK = 14;
    private static final int ACTION_PLAY_NEXT = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET_POSITION = 18;
    private static final int ACTION_DELETE_FROM_CACHE = 19;

    // permission and activity request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * The three ringtone codes are passed both as permission request codes to
     * ActivityCompat.requestPermissions and as the action stored in pendingPermissionRequest.
     * REQUEST_WRITE_SETTINGS is only the activity result code of the system write-settings screen
     * and is checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. The framework rebuilds them after recreation, and the fields below supply
     * their contents.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean initialFlag = true;
    private static MivorioActivity.ParentNavigator themeHelper = new MivorioActivity.ParentNavigator();
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId. It is later passed to
     * AppInfo.getAppName for the share fallback text. A parameter of the same name in
     * applyToolbarColors shadows this field inside that method.
     */
    int accentColor = -1;

    /**
     * -1 in both fields means no ringtone action is waiting. pendingPermissionRequest holds one of
     * the REQUEST_SET_* codes and pendingPermissionCode holds the playlist row index the action
     * targets. Both are set before any dialog or system request is shown, and both are reset to -1
     * on cancel, on denial or after the permission result is handled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    // defaults, settings override
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated mode toggles update one toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    // playlist controls
    private int toolbarColor;
    /**
     * Both start as translucent white. applyToolbarColors overwrites them: onCreate calls it with
     * -1 to use theme colors, and onToolbarSwatchReady calls it with the swatch text color.
     * activeColor tints the buttons and texts, inactiveColor the shuffle and repeat indicators
     * when off.
     */
    private int activeColor = 0xDFFFFFFF; // translucent white
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Looked up lazily and again whenever null. updatePlayPauseButtons keeps one of the two
     * visible and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // service connections
    private boolean serviceBound = false;
    /**
     * cacheBound and serviceBound are set in the connection callbacks and cleared in onStop.
     * bindRequested stops onStart from issuing a second player bind while one is already
     * requested; onStop clears it with serviceBound so the next start binds again.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Both are obtained from ServiceBinder.serviceRef when the connections come up, so they are
     * null before the first connection. audioService is also set to null in onDestroy, which is
     * why most callers check it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so one start/stop cycle registers each at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // playlist
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // action bar
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * refreshMenuItem is kept only while needRefreshAction holds. progressStarted records a
     * spinner request that arrived before the options menu existed, and onCreateOptionsMenu
     * replays it. Both booleans are saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    private boolean needRefreshAction;
    // track info dialog
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog is
     * showing, reset to 0 for each newly fetched track, and reapplied by a posted scroll in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text written by setStatusText. It is saved and restored, and it is compared with the
     * no_track string when the player stops or the now-playing text changes.
     */
    private String statusText;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, saved as the parcelable "GettingTrackInfo", and cleared
     * when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem = null;
    /**
     * Uri of the last live stream whose status fetch returned no info. isNewStatus compares
     * against it to skip refetching that stream. Declared volatile; it is written inside the
     * metadata load listener.
     */
    volatile String lastBad7Html;
    /**
     * The running info fetch. It is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask = null;
    // cache
    private CacheLoader cacheLoader;
    /**
     * Started when the cache service connects and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // visual display
    private Playlist playlist;
    private SeekBar seekBar;
    // track information
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on each blink tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * new Handler() binds to the looper of the thread constructing the activity, the main thread.
     * Task callbacks post dialog changes through it so those changes run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds the share text for one track. With title "Song", album "A", no artist and year "1999"
     * the inner text is "Song (A, 1999)"; with only artist "B" it is "Song (B)". A shareable uri
     * is appended after a space. Without a title the uri alone is used, and a null track gives an
     * empty inner text. The inner text is then passed through the listening_to format string.
     */
    private String buildTitle(AudioItem track) {
        String title;
        if ((track != null) && (track.title != null) && (track.title.length() > 0)) {
            title = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // Album, artist and year appear in that order, separated by commas, and only the
            // non-empty ones are added.
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (track.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
            }
        } else {
            title = "";
            if ((track != null) && (track.uri != null) && (track.uri.length() > 0)) {
                title = track.uri;
            }
        }
        String message = getString(R.string.listening_to, title);
        return message;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the default true
     * stands.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns true when the device reports a phone type other than PHONE_TYPE_NONE, or when no
     * TelephonyManager is available. It returns false only for a device with no phone type. That
     * result hides the ringtone context entry and blocks the ringtone action in
     * setRingtoneOrSound.
     */
    private boolean isNotCellular() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int deviceType = manager.getPhoneType();
            result = (deviceType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * The same listener serves OK and Cancel, and tells them apart by its which argument. The
     * cancel listener covers back-press or an outside touch, which would otherwise leave the
     * pending fields set.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending fields are stored first because the answer comes back later in onActivityResult.
     * That method re-checks the permission and continues with requestStoragePermission for the
     * same action and row. Cancel, the negative button or dismissal clear both fields.
     */
    private void requestWriteSettingsPermission(int actionCode, int menuItemCode) {
        pendingPermissionRequest = actionCode;
        pendingPermissionCode = menuItemCode;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri points the system write-settings screen at this
                        // application's own entry, so the string has to equal the application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default: // DialogInterface.BUTTON_NEGATIVE
                        Audio199656.this.pendingPermissionRequest = -1;
                        Audio199656.this.pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio199656.this.pendingPermissionRequest = -1;
                Audio199656.this.pendingPermissionCode = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * There are three paths. If the permission is already granted, the action runs at once and the
     * pending fields are cleared. If a rationale is due, a confirm dialog asks first and then
     * requests the permission. Otherwise the permission is requested directly with actionCode.
     * onRequestPermissionsResult receives the answer and uses pendingPermissionCode as the row
     * index, so the fields must stay set until then.
     */
    private void requestStoragePermission(final int actionCode, int contextMenuItemCode) {
        pendingPermissionRequest = actionCode;
        pendingPermissionCode = contextMenuItemCode;
        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read when the button is pressed, and it equals
                                // actionCode unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio199656.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default: // DialogInterface.BUTTON_NEGATIVE
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionCode);
            }
        } else {
            // permission is already granted
            switch (actionCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(contextMenuItemCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(contextMenuItemCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneOrSound(contextMenuItemCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and for ringtones only isNotCellular is true. Each failed
     * check shows its own long toast. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type, and its outcome comes back through SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int contextMenuItemCode, int ringtoneType) {
        boolean canWriteToExternalStorage = "mounted".equals(Environment.getExternalStorageState());
        if (canWriteToExternalStorage) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(contextMenuItemCode)) {
                    track = playlist.getItem(contextMenuItemCode);
                }
                if (track != null) {
                    boolean notStream = !track.type.isLiveStream();
                    boolean notCellular = isNotCellular();
                    boolean ringtone = (ringtoneType == RingtoneManager.TYPE_RINGTONE);
                    if (!notStream) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
                    } else if ((!notCellular) && (ringtone)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio199656.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age.
     * Callers pass DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally and 0 when onCreate restores a
     * track info dialog or fetch. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcasts, and the latter starts expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.action.LOAD", null,
                this, Audio199656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199656_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With stream info, the dialog title is the track title, then two line separators, then the
     * song title when it is non-empty; for title "Radio" and song "Tune" that gives "Radio", a
     * blank line, "Tune". A non-zero status reads as online. The info is compared by reference
     * with ShoutcastInfo.empty(). Artist, album and year are blanked so onPrepareDialog hides
     * those sections for streams.
     */
    private void setTrackInfoText(AudioItem track, ShoutcastInfo info) {
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            String description;
            if (info.getSongTitle().length() > 0) {
                description = track.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                description = track.title;
            }
            trackInfoTitle = description;
            String status = (info.status != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            String shoutcastInfo = "" + status + lineSeparator;
            shoutcastInfo += "" + currentListeners + lineSeparator;
            shoutcastInfo += "" + peakListeners + lineSeparator;
            shoutcastInfo += "" + maxListeners + lineSeparator;
            shoutcastInfo += "" + bitrate;
            trackInfoShoutcast = shoutcastInfo;
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * pendingTask and pendingTrackItem are cleared at once, before the post, so a later cancel of
     * the progress dialog finds no task. The dialog work is posted to the handler so removing the
     * progress dialog and showing the info dialog run on the main thread.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoText(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(track.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBad7Html; a null uri gives false.
     * A stream whose last fetch produced no info is therefore shown with empty info instead of
     * being fetched again, until another stream's failure replaces the stored uri.
     */
    private boolean isNewStatus(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBad7Html)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Requires a bound cache service and a non-empty uri, then tests whether the file at the
     * service's path for that uri exists on disk.
     */
    private boolean isCachedFileExisting(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code carries nothing about the permission, so
        // canWriteSettings is read again. If it is granted and an action is pending, the chain
        // continues with the storage step; otherwise the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionCode != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connect the service reference is stored and playItem is called with the cache data file
     * name. Then a CacheSyncTask is given this activity through its audio field and executed. On
     * disconnect the bound flag and cacheLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199656_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio199656.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the control bar, wires the buttons and list, restores saved dialog, status and menu
     * state, then chooses how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199656_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout file instead of
            // giving it a new one; onToolbarSwatchReady later finds it by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
        // Used without a null check here and in several handlers, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // gettingTrackInfo is true when a fetch was in flight or the info dialog was showing. It
        // selects a maximum age of 0 for the playlist load below.
        if (savedInstanceState != null) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null) ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setStatusText writes statusText back as well as the title view, so restoring through
            // it keeps the field and the view in step.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        refreshPending = false;
        // If the manager is idle and the list is expandable, the refresh action is enabled and the
        // saved playlist is loaded. If it is idle and not expandable, the playlist is built at
        // once from the four resource arrays, with the saved shuffle and repeat modes. If the
        // manager is busy, no request is sent; its broadcasts deliver the playlist, the flags are
        // recomputed on a fresh start, and the spinner shows while expanding.
        if (!Audio199656_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199656_track_types,
                    R.array.Audio199656_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no dialog to restore the load accepts a file up to DateUtils.DAY_IN_MILLIS
                // old; with an info dialog showing or a fetch pending it passes 0.
                startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander controller = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same cache key on its builder.
                controller.cacheKey = "Audio199656/playlist_673933_627090_199656";
                Playlist.PlaylistExpander loaded = controller.addTracks(this,
                        R.array.Audio199656_track_files,
                        R.array.Audio199656_track_titles,
                        R.array.Audio199656_track_descriptions,
                        R.array.Audio199656_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio199656_track_types, R.array.Audio199656_track_files);
            }
            if (Audio199656_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies theme-based control colors now; onToolbarSwatchReady may replace them once a
        // swatch is available.
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned as an action with an icon when enabled, or removed. The refresh
     * item is kept only when needRefreshAction holds, and a spinner requested before the menu
     * existed is replayed now that the item can take an action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True only when the player is bound and reports the shown playlist as its own through
     * isSamePlaylist. The control buttons, the seek bar and AudioServiceReceiver all use this as
     * their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * An item id of -1 goes straight to the base class. Any other item id is the row index and the
     * group id is the action. Known groups return true even when their enable flag is off or
     * nothing is done; unknown groups return the base class result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int selectedIndex = item.getItemId();
        switch (selectedIndex) {
            case -1:
                result = super.onContextItemSelected(item);
                break;
            default:
                int action = item.getGroupId();
                switch (action) {
                    case ACTION_SET_RINGTONE:
                        // The settings permission is checked first. When it is missing, the
                        // request detours through the system screen and resumes in
                        // onActivityResult. The storage permission step then performs the action.
                        if (ringtoneMenuEnabled) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                requestStoragePermission(REQUEST_SET_RINGTONE, selectedIndex);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE, selectedIndex);
                            }
                        }
                        break;
                    case ACTION_SET_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
                            }
                        }
                        break;
                    case ACTION_SET_ALARM_SOUND:
                        if (alarmMenuEnabled) {
                            boolean canWrite = canWriteSettings();
                            if (canWrite) {
                                requestStoragePermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
                            }
                        }
                        break;
                    case ACTION_SHARE:
                        if (shareMenuEnabled) {
                            // Shares the chosen row's text. A missing playlist or item shows an
                            // error toast instead, and no share intent is started.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(selectedIndex);
                                if (track != null) {
                                    String title = buildTitle(track);
                                    if (title.length() == 0) {
                                        title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    String message = getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String message = getString(R.string.error_no_playlist);
                                Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case ACTION_TRACK_INFO: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedIndex);
                            if (track != null) {
                                // Setting pendingTrackItem before showDialog matters because the
                                // fetch starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO,
                                // which reads that field each time the dialog is shown.
                                track.type.isLiveStream();
                                pendingTrackItem = track;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    }
                    // Only downloadable, non-live tracks qualify. With the cache service bound the
                    // download starts directly; otherwise a DOWNLOAD intent with the uri starts
                    // the service. This entry passes true as the last startDownload argument and
                    // AUTOPLAY true, while ACTION_PREBUFFER passes false in both places.
                    case ACTION_PRECACHE: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedIndex);
                            if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case ACTION_PREBUFFER: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedIndex);
                            if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    // Needs a bound cache service; this action has no intent fallback.
                    case ACTION_CANCEL_DOWNLOAD: {
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem track = playlist.getItem(selectedIndex);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    }
                    case ACTION_JUMP_TO_TRACK:
                        playTrack(selectedIndex);
                        break;
                    case ACTION_PLAY_NEXT:
                        playTrack(selectedIndex);
                        break;
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the player is using. Before the action is sent, the start position
                    // is reset and autoplay is turned off.
                    case ACTION_PAUSE: {
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case ACTION_STOP: {
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    // For the row now playing, the player seeks to 0 and any stored cache progress
                    // for that uri is set to 0. For other rows only the stored progress is reset,
                    // which needs the cache service. The adapter is redrawn only when something
                    // changed, so row progress displays update.
                    case ACTION_RESET_POSITION: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(selectedIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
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
                    }
                    case ACTION_DELETE_FROM_CACHE: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedIndex);
                            if (track != null) {
                                if (cacheService != null) {
                                    // With the cache service bound the item is deleted directly;
                                    // otherwise a DELETE intent carrying the uri starts the
                                    // service.
                                    cacheService.deleteItem(track.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", track.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank header.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider line and text are shown together only when the text is non-empty, and
                // otherwise all three are GONE so no empty heading remains.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; a
                        // restored trackInfoScrollY can then be reached instead of being limited
                        // by the old content height.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless this uri was the last failed one. Assets
            // read tags from an asset file descriptor. Other tracks read tags remotely from the
            // uri. Each path either shows the info dialog or removes the progress dialog when it
            // finishes.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewStatus(track.uri)) {
                        pendingTrackItem = track;
                        MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                // A null result still shows the dialog through the plain-title
                                // path, and storing the uri makes isNewStatus skip this stream
                                // next time.
                                if (info == null) {
                                    // remember the stream whose status page could not be read
                                    lastBad7Html = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        // Shows the title-only dialog at once without a network call.
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                    final String year) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // An empty or missing tag title falls back to the playlist
                                        // title. Album, artist and year may stay null, and
                                        // onPrepareDialog hides their sections.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : track.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            // The asset path is the playlist folder joined to the uri. Folder
                            // "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty folder
                            // uses the uri as is.
                            String trackPath = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                trackPath = folder + "/" + trackPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending track there is nothing to fetch. The removal is posted so it
                // runs after the current show of the progress dialog completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // With a track loaded in the player, its now-playing text is used unless it is empty
            // or the no_track text, and the track's shareable uri is appended after a space.
            // Without one, the shown playlist's current item goes through buildTitle. An empty
            // result falls back to the app name inside listening_to.
            case R.id.share: {
                String title = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) &&
                            (!text.equals(getString(R.string.no_track)))) {
                        title += getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.hasShareableUri())) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem track = playlist.getCurrentItem();
                        title = buildTitle(track);
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt by expansion, so refreshList
            // can scroll back to it.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            }
            // The shuffle items leave result false, so the base class also receives these ids
            // through the final call.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items only act and report handled while a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Reports that there is no current track, whatever the playlist state.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
        }
        // The base class is asked only when no case above set result.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so the checks follow changes made through the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default: // OFF
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        // -1 means no background swatch; the control bar keeps its background, and the control
        // colors are reapplied from txtColor either way. The cast requires the inflated controls
        // root to be a LinearLayout.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(txtColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current index each time the screen goes to the
        // background, before any reload on return.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. The manager's stored status picks the
        // path: EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199656_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // pendingPermissionCode holds the row index chosen before the request. Only the first
        // result is checked because one permission was requested. Whatever the outcome or request
        // code, including codes passed to the base class, both pending fields are reset.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other type
     * throws IllegalArgumentException; callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending track is written only when present, and its absence on restore means no
        // fetch was in flight.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise no TrackInfoScrollY key is written and onCreate restores the default 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running fetch and clears its state.
                        // removeDialog drops the managed instance, so the next showDialog creates
                        // and prepares a new one. With no task pending the dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Only the fetch, service reference and blink timer are released here; bindings and
        // receivers were already released in onStop.
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding creates the cache service if needed. Its connection callback then starts the
        // cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and a player type extra of 0. bindRequested
        // stays true until onStop, which prevents duplicate bind calls while the connection is
        // pending.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // Player broadcasts are filtered by action plus CATEGORY_DEFAULT. AudioServiceReceiver
        // ignores them unless this playlist is the one playing.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // With no player connected yet this disables the seek bar; the connection callback calls
        // it again once the service is available.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Release order: cache binding, playlist save, sync task, player binding, then the
        // receivers. The save is skipped while the manager is already saving or expanding, to
        // avoid a second request for the same file.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable) {
            if (!Audio199656_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing bindRequested with serviceBound lets the next onStart bind the player
            // again.
            bindRequested = false;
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
        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // makes the next updateSeekBar refresh the status text from the player.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * Restores the plain refresh icon when the menu item exists and drops any spinner request not
     * yet replayed.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Empty or null messages are ignored. Otherwise the text of the reused toast is replaced and
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * SHUFFLE tints the current drawable with the active color. Any other mode resets the shuffle
     * drawable and tints it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default: // SEQUENTIAL
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the plain repeat icon in
     * the active color, and OFF the plain repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default: // OFF
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button is shown only when playback is active and this screen's playlist is the one
     * playing. For example, while the player plays a different playlist, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean pauseActive) {
        boolean showPause = pauseActive;
        if ((pauseActive) && (!isPlayingCurrentPlaylist())) {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * If the refresh item exists, its action view becomes an indeterminate spinner. Otherwise
     * progressStarted keeps the request for onCreateOptionsMenu, and it is also saved across
     * recreation.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf returns a constant or throws
     * IllegalArgumentException for an unknown stored name, so the fallbacks below run only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String val = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL. As with getRepeatMode, the
     * fallbacks run only when prefs is null, and an unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String val = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Pushes the mode to the player and the shown playlist, updates the indicator, and stores the
     * name with commit, which writes synchronously, so the next getRepeatMode sees it. A toast is
     * shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE reshuffles the shown playlist. Switching to SEQUENTIAL only sets the mode field, and
     * no reordering happens in this method. The mode is also copied to the player's list and
     * stored in preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist cachedList = (audioService != null) ? audioService.getPlaylist() : null;
        if (cachedList != null) {
            cachedList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The player's list is reshuffled only when its order differs from the shown
                    // playlist's, so when both already share one order they keep it.
                    if (!cachedList.hasSameOrder(playlist)) {
                        cachedList.shuffle();
                    }
                } else {
                    cachedList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Play gives the shown playlist to the player and starts at its current index, or 0 without a
     * playlist. Prev and next go through the player when this playlist is playing; otherwise they
     * only move the local current index and redraw. The shuffle indicator toggles the mode. The
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio199656.this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * This and setCurrentTime look the label up lazily and do nothing when the layout lacks it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is stored even when no title view exists, so the value can still be saved and
     * compared.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The first call creates the adapter, passing this activity three times as the adapter's three
     * listener arguments, and the row layout. Later calls swap the playlist into the existing
     * adapter. The scroll index saved by savePlaylistState under "listIndex" is then restored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio199656);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            // A pending refresh starts track 0 only if the player is stopped, or paused on another
            // playlist; the flag is cleared either way once a playlist and player are present.
            if ((refreshPending) && (playlist != null) && (audioService != null)) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playingCurrentPlaylist))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row into activity-scoped preferences; -1, meaning no row is
     * fully visible, is stored as 0. The player state name and current index are stored only when
     * a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The playlist is handed to the manager through its static setter before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.action.SAVE", null,
                this, Audio199656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199656_playlist.json");
        Audio199656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the shown playlist's current index, then reads the item through the adapter, so the
     * adapter must already exist. Without a connected player only the index changes. Otherwise the
     * player gets the playlist and a play action for that index. If it is not bound yet, the same
     * intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar rewrite the status
                // text for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Registers a new playlist built with the current modes as the manager's current playlist,
     * then sends the four resource array ids and the file name with SAVE_AFTER_EXPANDING set. The
     * spinner shows until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status, reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199656_PlaylistManager.class);
        Playlist.PlaylistExpander controller = new Playlist.PlaylistExpander(
                this);
        controller.cacheKey = "Audio199656/playlist_673933_627090_199656";
        controller.expandMode = Playlist.ExpandMode.AUTOMATIC;
        controller.shuffleMode = getPlaylistMode();
        controller.repeatMode = getRepeatMode();
        controller.ownerClassName = this.getClass().getName();
        Audio199656_PlaylistManager.setCurrentPlaylist(controller.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199656_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199656_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199656_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199656_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199656_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only while this playlist is the one
     * playing. Its maximum is the duration in milliseconds and its progress the position, with -1
     * shown as 0 and "0:00". While playing, a one-second progress update is scheduled, and
     * play/pause visibility is refreshed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleView == null) {
                        String message = audioService.getNowPlayingText();
                        setStatusText(message);
                    }
                    int playMs = audioService.getPosition();
                    if (playMs != -1) {
                        int progress = playMs;
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int durationMs = audioService.getDuration();
                    if (durationMs != -1) {
                        setTotalTime(TimeFormatter.format(durationMs));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags seek, and
                // only while this playlist is playing; the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
     * Re-posts itself every 1000 ms while the player reports playing, and stops once playback
     * stops or the player or seek bar reference is gone. updateSeekBar starts it again. A position
     * of -1 leaves the label at "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so ticks alternate VISIBLE and
            // INVISIBLE. INVISIBLE keeps the label's space so the bar does not shift. The timer
            // starts on Paused and stops on Playing, Preparing, Stopped and in onDestroy.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The parameter shadows the accentColor field. -1 takes the active color from the toolbar
     * theme's text color, keeping the old value if that attribute is missing. The inactive color
     * is the theme's secondary text color derived from the active one, or equal to it without a
     * theme. Buttons and texts get the active tint and the shuffle and repeat indicators the
     * inactive one.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                Context swatchColor = ThemeUtils.getThemedContext(this, resourceId);
                activeColor = ThemeUtils.getTextColor(swatchColor);
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            Context swatchColor = ThemeUtils.getThemedContext(this, resourceId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(swatchColor, activeColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // After the service is stored, the playlists are reconciled. If the player holds a
        // non-empty list that isSamePlaylist matches, its instance replaces the shown one, so
        // index and state are shared, and the adapter rebinds. If it holds nothing or an empty
        // list, it is given the shown playlist. A different non-empty list is left playing. Then a
        // pending refresh starts track 0 and the indicators follow the stored modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist cachedList = audioService.getPlaylist();
                if ((cachedList != null) && (cachedList.size() != 0)) {
                    if (playlist.isSamePlaylist(cachedList)) {
                        playlist = cachedList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(cachedList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes on disconnect; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Only valid indices get entries. The info entry and header title need a loaded track.
        // Download entries need a downloadable track and a bound cache service: a queued or
        // downloading item offers cancel, a cached one offers delete, and otherwise both download
        // (group 12) and prefetch (group 11) are offered. Entries appear in insertion order since
        // all use order 0.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                String title = track.title;
                menu.setHeaderTitle(title);
                menu.add(ACTION_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (isNotCellular())) {
                menu.add(ACTION_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ACTION_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ACTION_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ACTION_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            if (track != null && track.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(track.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(track.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(11, index, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Mirrors player broadcasts into the control bar, but only while this screen's playlist is the
     * one playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        // A missing or unknown state name ends handling with no UI change, since
                        // valueOf throws for both.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Playing and Preparing stop the blink and show the pause button. Paused
                    // starts the blink and shows play. Stopped resets the seek bar and time, shows
                    // play and stops the blink. Preparing also shows the new now-playing text and
                    // resets progress.
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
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
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, any status other than the no_track text is cleared to
                            // empty.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setStatusText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Row states such as the playing marker depend on the player state, so every
                    // state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. While the player is
                    // stopped, a new text is blanked unless the current status is still no_track.
                    if ((message != null) && (message.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }
                    } else {
                        message = getString(R.string.no_track);
                    }
                    setStatusText(message);
                } else if (!"com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, keep the stored shuffle and repeat modes, sync it with the player and redraw.
     * LOADED also saves it back, refreshes the seek bar and restarts the blink when paused.
     * NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the player's list with the
                // old playlist. A player with no list counts as following this screen.
                boolean playingCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist cachedPlaylist = Audio199656_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                Playlist cachedPlaylist = Audio199656_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not a playlist came back, so a finished expansion never leaves
                // the spinner running.
                hideProgressIndicator();
            } else if (!"com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev627090.app673933.Audio199656.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra(
                        "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusMessage)) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The parameter shadows the playlist field. If the player's list does not match the shown one
     * but is the same playlist, the player's position is carried over. Its current index is used
     * when it still points at the player's current item; otherwise that item is searched by item,
     * then by uri. A different playlist returns early without handing anything over. A null player
     * list skips straight to the handover.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist cachedList = audioService.getPlaylist();
            if (cachedList != null) {
                int index;
                Playlist.prepare();
                // only sync the playlist position if the cached playlist is not the one shown
                if (!cachedList.matches(this.playlist)) {
                    if (cachedList.isSamePlaylist(playlist)) {
                        index = cachedList.getCurrentIndex();
                        // For example, the player's index 3 no longer holding its current item,
                        // with that item found at 5 in the new list, sets index 5. If neither
                        // search finds it, the index stays unchanged.
                        if ((index == -1) ||
                                (!AudioItem.areSame(cachedList.getItem(index), audioService.getCurrentItem()))) {
                            AudioItem track = audioService.getCurrentItem();
                            index = -1;
                            if (track != null) {
                                index = playlist.indexOf(track);
                                if (index == -1) {
                                    // Fall back to just URI
                                    index = playlist.indexOfUri(track.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The player state is copied so rows can show it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist and player off the main thread, and returns
     * whether anything changed. The loops check isCancelled on every item, so the cancel in onStop
     * stops them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199656 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if ((audio.playlist != null) && (audio.cacheService != null)) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean isSameList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the player uses another list, the current-item test compares against
                    // the empty item.
                    AudioItem currentItem = isSameList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    for (int i = 0; ((i < size) && (!isCancelled())); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameTrack(currentItem);
                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                // A downloaded flag is cleared unless caching is enabled and the
                                // file exists. For example, with caching disabled the flag is
                                // cleared even when the file is present.
                                if ((cacheItem.downloaded) &&
                                        (!((cachingEnabled) && (audio.isCachedFileExisting(uri))))) {
                                    audio.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. PLAYING or STREAMING records for anything but the
                                // player's current track are reset to STOPPED.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        audio.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isSameList) || (!same)) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The player's current track is marked STREAMING or PLAYING depending
                            // on isStreaming while playing, and PAUSED while paused.
                            if ((isSameList) && (same)) {
                                if (audio.audioService.isPlaying()) {
                                    boolean downloading = audio.audioService.isStreaming();
                                    if (downloading) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled.
                    int size = audio.playlist.size();
                    for (int i = 0; ((i < size) && (!isCancelled())); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if ((audio.cacheService.hasItem(uri)) &&
                                    (audio.cacheService.getItem(uri).downloaded) &&
                                    (!((cachingEnabled) && (audio.isCachedFileExisting(uri))))) {
                                audio.cacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean result = (Boolean) data;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if ((!isCancelled()) && (result) && (audio.recyclerView != null)) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both registered actions end the same way: a non-null MESSAGE extra is shown as a long toast.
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
}
