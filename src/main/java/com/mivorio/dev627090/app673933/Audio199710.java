/*
 * Runs a playlist screen with transport controls for a shared background player, AudioService, and
 * a download cache, AudioCacheService, both reached through bound connections. The playlist is
 * either built in place from four resource arrays or loaded and expanded by the
 * Audio199710_PlaylistManager service, which reports back through broadcasts. onCreate chooses one
 * of these two paths, onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of that and may save the playlist. The activity's playlist and the service's
 * playlist are compared with isSamePlaylist, and UI updates from the service are applied only
 * while the service holds this screen's playlist. Per-row context menus put the action in the
 * group id and the track position in the item id.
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
 * Acts as the click listener for the transport buttons and as the adapter's callback for row taps
 * and per-row context menus, so PlaylistAdapter is built with this activity passed in for both
 * roles.
 */
public class Audio199710 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentNavigator sParentChecker = new MivorioActivity.ParentNavigator();
    private static boolean sFirstLaunch = true;

    /**
     * True when the track-type and file arrays describe a playlist that must be expanded by the
     * manager service. When true, the playlist arrives later through PlaylistManagerReceiver,
     * onStop saves it, and onRestart reloads it. The value is kept in the saved instance state so
     * a recreated activity keeps the same path.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or the next refreshPlaylistView call starts playback
     * at track 0 and then clears the flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Set to true inside onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean instanceRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private String statusText;

    /**
     * These fields hold the track-info dialog's state: whether it is showing, which item is still
     * being fetched, the running loader, and the text and scroll offset shown in it.
     * onSaveInstanceState writes them and onCreate reads them back, so the dialog comes back with
     * the same content after recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask metadataLoader;
    /**
     * Volatile because it is read through isNewBadHtml while metadata work may be running. Its
     * value comes only from the saved instance state.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * refreshMenuItem exists only once onCreateOptionsMenu has run and needRefreshAction is true.
     * actionProgressPending remembers a request to show the spinner that arrived before the menu
     * existed, so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean actionProgressPending;
    private boolean needRefreshAction;

    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAppNameId, and the share
     * fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * The pair (action code, track index) survives the permission dialog, the system
     * write-settings screen and the runtime permission callback. -1 in either field means nothing
     * is pending. Every path that ends the flow, whether granted, denied or cancelled, resets both
     * fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean blinkVisible = false;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ignores every broadcast while isPlayingCurrentPlaylist is false. The service is shared, so
     * state and position updates for another screen's playlist must not change this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as an enum name. A missing or unknown name makes valueOf
                    // throw, and the catch returns without touching the UI.
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        // The title is blanked only when it isn't already the "no track"
                        // placeholder, so the placeholder stays visible after a stop.
                        case Stopped:
                            updatePlayPauseButtons(false);
                            resetBlinker();
                            // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                            // restart looks the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = ((SeekBar) findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // The pause button appears while the track is still preparing, so the user
                        // can cancel before playback starts. The title switches at once to the
                        // service's now-playing text.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar reads duration and position from the service again and
                            // starts the once-a-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            resetBlinker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused, the blinker flashes the elapsed-time label.
                            // resetBlinker, called on every other state, stops it and makes the
                            // label visible again.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    // Rows draw their own play state, so every state change redraws the list.
                    // recyclerView is assumed set, because onCreate assigns it before any receiver
                    // is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as position 0, which shows as "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // An empty text is replaced by the "no track" placeholder. A real text is
                    // still blanked when the service is stopped and a title other than the
                    // placeholder is shown, which matches the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    // The error text replaces the title through setTrackTitle, which also stores
                    // it in statusText, so it is restored after rotation.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBinding is set when bindService is called. Together with serviceBound it stops
     * onStart and playTrackAt from binding a second time before the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, and the activity calls it
            // directly from then on.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // The service may already be paused when the activity binds, so the blinker starts
            // here as well as on the Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. If the service has none, or an empty one, it receives
            // this playlist with auto-play off and start position 0. If it already holds the same
            // playlist, the activity adopts the service's instance so the current index and player
            // state match. If it holds a different playlist, the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (oldPlaylist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A playback request made before the connection existed is carried out here, once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn only after binding because loadShuffleMode and
            // loadRepeatMode fall back to the service's modes when preferences can't be read.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so code
            // that null-checks it can still reach the old object.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader.CacheListener cacheWatcher;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service is connected, it is handed a fixed cache file name and a
            // fresh CacheSyncTask is started. That task reconciles each playlist row's cache state
            // on a background thread. onStop cancels it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199710_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199710.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The toast is shown for any message extra, whichever of the two registered actions
         * carried it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * All five flags start as true. They gate which context-menu entries are added and whether a
     * selected entry is acted on, and shareOptionEnabled decides whether the toolbar share action
     * is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    @Override
    protected void setContentView() {
        // Supplies the layout used by the base activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199710_activity_title);

        // The controls bar is inflated from a stub. Setting NO_ID keeps the inflated root's own id
        // instead of replacing it with an id set on the stub. If inflation returns null, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up with a null check, so a layout without one of these buttons
        // still works. Play and pause are cached in fields because updatePlayPauseButtons toggles
        // them often.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        // The row size does not depend on the adapter's content, so setHasFixedSize skips relayout
        // of the RecyclerView itself when the data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // trackInfoPending is true when, before recreation, the info dialog was showing or still
        // fetching. In that case the playlist load below is sent with a maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the previous title text at once, before the service reconnects and sends
            // fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;

        // Runs only when the manager service is not already busy. Otherwise a load or expansion
        // started earlier will deliver the playlist through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio199710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio199710_track_types,
                            R.array.Audio199710_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Without a pending info dialog, the maximum age is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day. Otherwise it is 0. The manager receives the value as
                // MAX_AGE_MILLISECS.
                boolean forceLoad = !showingTrackInfo && !trackInfoPending;
                loadPlaylist(forceLoad ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                // A playlist that needs no expansion is built here from the file, title,
                // description and type arrays, under the same cache key the expand path uses.
                // Modes come from preferences and the owner class name is recorded. The list is
                // filled synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199710/playlist_673933_627090_199710";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio199710_track_files, R.array.Audio199710_track_titles,
                        R.array.Audio199710_track_descriptions, R.array.Audio199710_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation, the saved playlistExpandable and needRefreshAction values are kept.
            // Only a fresh launch recomputes them, and both take the same value.
            boolean check = savedInstanceState == null;
            if (check) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio199710_track_types, R.array.Audio199710_track_files);
            }
            // If an expansion is running, the refresh spinner is shown now. The PLAYLIST_EXPANDED
            // or ERROR broadcast hides it.
            if (Audio199710_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adHolder);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current display rotation is recorded in lastRotationValue.
            int rotation = display.getRotation();
            lastRotationValue = rotation;
        }
        // -1 tells applyThemeColors to take the text color from the toolbar theme rather than from
        // a saved palette color.
        applyThemeColors(-1);
    }

    private int lastRotationValue = -1;

    @Override
    protected void onStart() {
        super.onStart();

        // The cache service is bound at every start where it isn't already bound, and onStop
        // always unbinds it, so the two stay paired.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent is used only for binding here, and it carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null,
                    Audio199710.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so every start registers each receiver once.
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
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Binding is asynchronous, so audioService is usually still null here and updateSeekBar
        // just disables the bar. onServiceConnected calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Uses managed dialogs: the showDialog id chooses between the indeterminate "getting track
     * info" dialog and the info dialog. Both are reconfigured in onPrepareDialog every time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running loader and forgets the pending item. removeDialog
                // then discards the cached dialog, so the next showDialog builds a new one and
                // onPrepareDialog starts a new fetch. The block runs only when a loader exists.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissing with OK and cancelling clear the flag, so a
                                // closed dialog isn't brought back after recreation.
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
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the "track has no title" text instead of an
                    // empty header.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, meaning artist, album, year, metadata and description,
                // has a heading, a divider line and a text view. All three are shown together when
                // the value is non-empty and hidden with GONE otherwise, so the layout closes the
                // gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView sv =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. Before that the ScrollView has no content height to scroll to.
                            // showTrackInfo resets the offset to 0, and saved state restores it.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Copied into a final local so the callbacks below keep this item even if
            // pendingTrackInfoItem is cleared or replaced meanwhile.
            final AudioItem thisItem = pendingTrackInfoItem;
            if (thisItem != null) {
                // For live streams, metadata is fetched from the stream URL only when isNewBadHtml
                // accepts the URL. Otherwise the info dialog opens at once with empty metadata.
                if (thisItem.type.isLiveStream()) {
                    boolean reallyNew = isNewBadHtml(thisItem.uri);
                    if (reallyNew) {
                        pendingTrackInfoItem = thisItem;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(thisItem, info);
                            }
                        });
                        metadataLoader = task;
                        task.execute(thisItem.uri);
                    } else {
                        showTrackInfo(thisItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live items use the same listener. Bundled assets get an AssetInfoTask
                    // fed with an asset descriptor, and other items get a RemoteInfoTask fed with
                    // the URI. Either way the result goes through showTrackInfo.
                    pendingTrackInfoItem = thisItem;
                    MetadataFetchTask.LoadListener fetchListener = new MetadataFetchTask.LoadListener() {
                        @Override
                        public void onLoaded(ShoutcastInfo info) {
                            showTrackInfo(thisItem, info);
                        }
                    };
                    if (thisItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fetchListener);
                        metadataLoader = assetTask;
                        try {
                            String filename = thisItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset names are relative to the playlist folder. For example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3". A null or empty folder
                            // leaves the name as it is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + '/' + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            // If the asset can't be opened, nothing is left loading. The info
                            // dialog is still shown, posted, with empty metadata, so the user sees
                            // the title and description.
                            ioe.printStackTrace();
                            metadataLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(thisItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(fetchListener);
                        metadataLoader = remoteTask;
                        remoteTask.execute(thisItem.uri);
                    }
                }
            } else {
                // With no item to fetch, which happens when the progress dialog comes back after
                // recreation but the item was not saved, the dialog is removed. The removal is
                // posted rather than done inside the prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });

                }
            }
        }
    }

    /**
     * Receives the manager service's results: loaded, not loaded (which starts an expansion),
     * expanded, saved (ignored) and error. Loaded and expanded both replace the activity's
     * playlist with the manager's current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the same playlist as the old field, so only then is the new
                // playlist pushed into the service.
                boolean isService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist savedPlaylist = Audio199710_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // The loaded playlist takes the shuffle and repeat modes stored in
                    // preferences, not the ones saved with it. syncPlaylist then carries over the
                    // service's current track and state, and the result is saved back through the
                    // manager.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service found after a reload restarts the blinker, matching
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist savedPlaylist = Audio199710_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // Same handling as PLAYLIST_LOADED, except there is no savePlaylist call here.
                    // startPlaylistExpand already asks the manager to save after expanding.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status
                        = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status arrives as an enum name. Only ERROR_EXPANDING hides the spinner.
                    // Other error statuses leave the UI as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable) {
            if (!Audio199710_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the cached views makes the next access look them up again. updateSeekBar also
        // treats a null trackTitleView as a sign to reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer and any metadata fetch are stopped only here, not in onStop, so they can
        // outlive a stop but not the activity.
        if (blinker != null) {
            blinker.stop();
        }
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int paletteSwatchColor, int savedColor) {
        if (paletteSwatchColor != -1) {
            toolbarColor = paletteSwatchColor;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(savedColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * These values serve both as context-menu group ids and as permission request codes.
     * Menu.FIRST is 1, so they are 1, 2, 3, 4 and 6. They don't overlap the cache action ids from
     * 11 to 19.
     */
    private static final int ACTION_SET_RINGTONE = Menu.FIRST;
    private static final int ACTION_SET_NOTIFICATION = Menu.FIRST + 1;
    private static final int ACTION_SET_ALARM = Menu.FIRST + 2;
    private static final int ACTION_SHARE_AUDIO = Menu.FIRST + 3;
    private static final int ACTION_TRACK_INFO = Menu.FIRST + 5;

    @Override
    public void onItemClick(int position) {
        // A negative position, meaning no adapter position, is ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ACTION_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ACTION_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ACTION_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
            }
            // Which cache entries appear depends on the cache state. A queued or downloading item
            // offers cancel. A cached item offers delete. Anything else offers both download and
            // download-and-play. The cache service must be bound for any of them to appear.
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(STOP_CACHING, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.uri)) {
                    menu.add(DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(CACHE, position, 0, R.string.audio_context_menu_download);
                    menu.add(CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    /**
     * Below API 23 (M), writing system settings is granted at install time, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean retval = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(Audio199710.this);
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * Records the pending action and track. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there. Cancel, which uses
     * the same listener, or dismissing the dialog clears the pending pair.
     */
    private void showWriteSettingsDialog(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(writeSettings, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second permission step: writing to external storage. If it is already granted, the sound is
     * set at once. If Android says a rationale should be shown, the explanation dialog comes
     * first. Otherwise the system prompt is shown directly. Either prompt uses the action code as
     * its request code.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio199710.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);        // Result arrives in onRequestPermissionsResult, which uses pendingTrackIndex.
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);        // Result arrives in onRequestPermissionsResult, which uses pendingTrackIndex.
            }
            // pendingTrackIndex is reset once the permission result arrives.
        } else {
            // Maps the action code to the RingtoneManager type. Any other code does nothing. The
            // pending pair is cleared because nothing is waiting any more.
            switch (requestCode) {
                case ACTION_SET_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startPlaylistExpand() {
        // Registers a seed playlist with the manager as its current playlist. The expander has no
        // tracks added, only the shared cache key, modes and owner. The intent carries the four
        // resource array ids and the file name, so the manager fills the playlist itself and saves
        // it when done. The spinner stays on until PLAYLIST_EXPANDED or ERROR.
        Intent buildIntent = new Intent("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199710_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199710/playlist_673933_627090_199710";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Audio199710_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        buildIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199710_track_files);
        buildIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199710_track_titles);
        buildIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199710_track_descriptions);
        buildIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199710_track_types);
        buildIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199710_playlist.json");
        buildIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(buildIntent);
        showRefreshProgress();
    }

    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // The loader fields are cleared before the work is posted, so a second request can start
        // right away. The dialog work is posted to the handler, which was created on the main
        // thread, so it runs there whichever thread delivered the result.
        metadataLoader = null;
        pendingTrackInfoItem = null;
        final AudioItem thisItem = item;
        final ShoutcastInfo info = shoutcastInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newLine = System.getProperty("line.separator");
                    // The empty marker is compared by reference, so only the ShoutcastInfo.empty()
                    // instance counts as "no metadata".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // A song title is placed under the item title after a blank line. For
                            // example, "Station" and "Song" become "Station", an empty line, then
                            // "Song".
                            trackInfoTitle = thisItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = thisItem.title;
                        }
                        // Builds the metadata section one line at a time: online or offline status
                        // (non-zero status means online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string
                                .metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        // No Shoutcast metadata for this station.
                        trackInfoTitle = thisItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // three sections for every info dialog shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = thisItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(thisItem.uri);
                }
            });
        }
    }

    private void updateSeekBar() {
        // Looks the bar up on every call because onStop sets the field to null. While the service
        // is absent or playing another playlist, the bar is disabled and nothing else changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // A null title view means the title may be stale, after onStop or after
                // playTrackAt, so the service's now-playing text is loaded again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position or duration of -1 means the service doesn't know it yet. Both are
                // then shown as "0:00" and the position bar as 0.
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
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled for one second later, and it
                    // keeps posting itself from then on.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every call. Only changes made by the user seek, and only
            // when this playlist is the one in the service. The time label follows the user's drag
            // in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only when the service reports
        // playing and holds this playlist, so another screen's playback leaves Play visible here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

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

    /**
     * Created during field initialization on the main thread, so its posts run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick switches the elapsed-time label between visible and invisible, which makes the
     * blink. It is started when playback pauses, and resetBlinker stops it and makes the label
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewBadHtml(String url) {
        // Returns true for any non-null URL that differs from lastBadHtml. A null URL returns
        // false, so no fetch starts for it.
        boolean show = false;
        if (url != null && !url.equals(lastBadHtml)) {
            show = true;
        }
        return show;
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel share one click listener, so callers switch on the button id. Dismissing
        // the dialog calls the separate cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Gate used throughout the class: the screen drives or reflects the shared service only
        // when the service holds a playlist that isSamePlaylist accepts as this one.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the field before calling, so the matches check
        // compares the service's playlist with it. When they don't match but are the same
        // playlist, the service's current track is found in the new list. The service's index is
        // used if its item equals the current item. Otherwise the item is searched by identity,
        // then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist playing in the service is left untouched, and the
                    // method returns before handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isn't valid, for example -1 when the current item isn't in the
                    // new list, leaves the new playlist's own position unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so rows can show playing or paused. The new playlist
                // then replaces the service's one, starting at position 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private String getListeningToText(AudioItem item) {
        // Builds "Title (Album, Artist, Year)" and leaves out whatever is empty. For example,
        // title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Live streams add
        // their URI after a space. An item without a title uses its URI. The result is then
        // wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(trackTitle + " (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    text = builder.toString();
                }
                if (item.type.isLiveStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Repeat mode lives in a private preferences file under REPEAT_MODE, with OFF as the
        // default. The playlist, the service and finally OFF are used only when the preferences
        // object itself is null. A stored name that isn't a valid enum value makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            String repeatString =
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatString);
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

    private Playlist.ShuffleMode loadShuffleMode() {
        // Same scheme as loadRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            String shuffleString =
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleString);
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

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a phone type of NONE rules
        // the ringtone option out.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * One Toast is reused, so tapping the shuffle and repeat buttons quickly replaces the message
     * instead of queueing several.
     */
    private Toast toast = null;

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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffles the activity's playlist. The service's playlist is shuffled separately only
        // when it doesn't match the activity's one, so a playlist that matches the one just
        // shuffled isn't reordered a second time. The mode is committed synchronously, so
        // loadShuffleMode reads the new value right away.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = (playlist != null) && servicePlaylist.matches(playlist);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service through its setter, not only to its playlist object, and
        // is then persisted under REPEAT_MODE like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The default tint used until applyThemeColors runs in onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private void applyThemeColors(int savedColor) {
        // With -1, the primary color is the text color of the toolbar theme, or the default if the
        // theme attribute isn't set. Otherwise it is the palette color passed in. The secondary
        // color is derived from the primary by ThemeUtils, or equals it when there is no theme.
        if (savedColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context style = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getTextColor(style);
            }
        } else {
            primaryColor = savedColor;
        }
        secondaryColor = primaryColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }
        // Play, pause, title, times and prev/next use the primary color. The shuffle and repeat
        // indicators use the secondary color, their inactive look, until the update methods tint
        // them primary when the mode is on.
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tb = (TextView) findViewById(R.id.track_title);
        if (tb != null) {
            tb.setTextColor(primaryColor);
        }
        tb = (TextView) findViewById(R.id.time_current);
        if (tb != null) {
            tb.setTextColor(primaryColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tb = (TextView) findViewById(R.id.time_total);
        if (tb != null) {
            tb.setTextColor(primaryColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // An active shuffle is tinted with the primary color. Sequential, or any other mode, also
        // resets the icon and uses the secondary color. primaryColor and secondaryColor must
        // already be computed, which onCreate's applyThemeColors call ensures.
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            // OFF shows the plain repeat icon in the secondary color. ONE_TRACK swaps to the
            // repeat-one icon in the primary color. ALL_TRACKS shows the plain icon in the primary
            // color, and the final SRC_IN filter is the one that takes effect.
            switch (repeatMode) {
                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    ib.setColorFilter(color);
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showRefreshProgress() {
        // If the options menu hasn't been created yet, the request is only recorded, and
        // onCreateOptionsMenu shows the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            actionProgressPending = false;
        } else {
            actionProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clears the recorded request too, so a menu created after an expansion finishes doesn't
        // show a spinner that no longer applies.
        actionProgressPending = false;
    }

    private void savePlaylist() {
        // The playlist is passed to the manager through a static setter rather than in the intent.
        // Only the file name travels in the intent. The later PLAYLIST_SAVED broadcast is ignored.
        Intent saveIntent = new Intent("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.action.SAVE", null,
                this, Audio199710_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199710_playlist.json");
        Audio199710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Checks in order: external storage is mounted, a playlist exists, the index is valid, the
        // item isn't a live stream, and a ringtone is only set with telephony. Each failed check
        // shows its own toast. On success, SetRingtoneService receives the item, the playlist
        // folder and the type, and its result comes back as a toast through SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio199710.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio199710.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(Audio199710.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio199710.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio199710.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by this screen are accepted. Any other value
        // throws, and the callers pass only these three.
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Records the text in statusText as well as showing it. That field is saved in the instance
     * state and compared with the "no track" text by the receiver.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void playTrackAt(int position) {
        // The index is set on the playlist, but the item comes from the adapter, so nothing plays
        // until the list has been shown. The service receives the playlist with auto-play off and
        // a play intent carrying the index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio199710.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces updateSeekBar to load the title from the service again.
                trackTitleView = null;
                // If the service isn't bound yet, for example before onServiceConnected, the same
                // play intent is used to bind. The seek bar is then refreshed from the connection
                // callback instead.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter, with this activity as context, click listener
            // and context-menu listener. Later calls only swap the playlist, which keeps the
            // adapter's state.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this, this,
                                playlist, R.layout.audio_list_row_audio199710));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                // Restores the scroll position that savePlaybackState stored under "listIndex". It
                // defaults to the top.
                int firstVisible = p.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }
            // A pending auto-start plays track 0 only when the service is stopped, or paused on
            // another playlist. Either way the flag is cleared, so it fires at most once.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void loadPlaylist(long millis) {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app673933.Audio199710.PlaylistManager.action.LOAD",
                null,
                this, Audio199710_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199710_playlist.json");
        // The manager receives the maximum age in milliseconds, for example 86,400,000 for one
        // day.
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(loadIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown in the toolbar when enabled and removed otherwise.
        if (shareOptionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (actionProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes stored in preferences every time the
        // menu opens, so toggles made with the indicator buttons show up there too.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                int itemId =
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = loadRepeatMode();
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
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reconciles cache entries with the playlist on a background thread. It reads the activity's
     * fields directly. The result is a Boolean telling onPostExecute whether the rows must be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio199710 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentItem is the service's current track only when the service holds this
                    // playlist. Otherwise it is the empty placeholder item used in the comparison
                    // below.
                    boolean isService =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isService ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int cs = activity.playlist.size();
                    // The loop checks for cancellation on each item, so onStop's cancel(true) ends
                    // it between items.
                    for (int i = 0; i < cs; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked downloaded is unmarked when caching is disabled
                                // or its file no longer exists on disk.
                                if (cacheItem.downloaded) {
                                    boolean cached = cacheEnabled && isCachedFile(url);
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(url, false);
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading,
                                // provided they are downloadable and not live streams. A PLAYING
                                // or STREAMING status left on any track other than the service's
                                // current one is reset to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isService || !current) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current track's cache status follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (isService && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are checked. Playback
                    // statuses are left as they are.
                    int cs = activity.playlist.size();
                    for (int i = 0; i < cs; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cached = cacheEnabled && isCachedFile(url);
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(url, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        private boolean isCachedFile(String url) {
            boolean result = false;
            // Checks that the cache service's file path for the URL exists. A null or empty URL,
            // or an unbound service, counts as not cached.
            if (activity.cacheService != null && url != null && url.length() > 0) {
                File file = new File(activity.cacheService.getFilePath(url));
                result = file.exists();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // A cancelled task never redraws, even if it finished its loop.
            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when one exists, so a restored progress dialog without
        // it removes itself in onPrepareDialog.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, because trackInfoScrollY is only updated
        // here.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves the spinner request and the refresh flag, so a rotation during an expansion
        // restores the spinner once the new menu is created.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back to an expandable playlist, the last manager status decides what
        // happens. EXPANDED starts a new expansion. SAVED loads the saved file with a one-day
        // maximum age. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio199710_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio199710.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio199710.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio199710.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise they just move the playlist's cursor and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio199710.this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio199710.this, audioService.getClass()));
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
                // The shuffle button toggles between sequential and shuffle. The repeat button
                // cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Each change shows a
                // toast.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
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
                }
            }
        }
    }

    /**
     * Group ids for the per-row cache and playback actions. They sit above the ACTION_ constants,
     * so the two sets never share a group id.
     */
    final static int CACHE_AND_PLAY = 11;
    final static int CACHE = 12;
    final static int STOP_CACHING = 13;
    final static int PLAY = 14;
    final static int RESUME = 15;
    final static int PAUSE = 16;
    final static int STOP = 17;
    final static int RESET = 18;
    final static int DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The item id is the row position that onCreateTrackContextMenu used, and the group id
        // chooses the action.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case ACTION_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants. Write-settings is checked first, and
                        // the storage permission is handled inside setSoundWithPermission. When
                        // write-settings is missing, the flow continues in onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(ACTION_SET_RINGTONE, trackIndex);
                        } else {
                            showWriteSettingsDialog(ACTION_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case ACTION_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ACTION_SET_NOTIFICATION,
                                    trackIndex);
                        } else {
                            showWriteSettingsDialog(ACTION_SET_NOTIFICATION
                                    , trackIndex);
                        }
                    }
                    break;
                case ACTION_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ACTION_SET_ALARM,
                                    trackIndex);
                        } else {
                            showWriteSettingsDialog(ACTION_SET_ALARM,
                                    trackIndex);
                        }
                    }
                    break;
                case ACTION_SHARE_AUDIO:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = getListeningToText(audioItem);
                                // Falls back to "listening to" plus the app name when the built
                                // text is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio199710.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio199710.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ACTION_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // Showing the progress dialog starts the fetch from onPrepareDialog,
                            // and the result replaces it with the info dialog.
                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // The third startDownload argument is true here and false for the
                            // plain download entry. When the cache service isn't bound, the same
                            // request is sent as a DOWNLOAD intent with an AUTOPLAY extra.
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CACHE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case STOP_CACHING:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case PLAY:
                    playTrackAt(trackIndex);
                    break;
                case RESUME:
                    playTrackAt(trackIndex);
                    break;
                case PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. Auto-play is turned off before the action is sent.
                    if (audioService != null && playlist != null) {
                        boolean sameTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio199710.this, audioService.getClass()));
                        }
                    }
                    break;
                case STOP:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio199710.this, audioService.getClass()));
                        }
                    }
                    break;
                case RESET:
                    // Reset seeks to 0 when the row is the track playing now. It also clears the
                    // cache's stored progress for the row's URI. Rows are redrawn only when one of
                    // these happened.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean sameTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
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
                case DELETE:
                    // Deletes through the bound cache service, or sends a DELETE intent when it
                    // isn't bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    returnValue = super.onContextItemSelected(item);
                    break;
            }
        } else {
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text, ignoring the "no track"
                // placeholder, with the stream URI added for live items. Without a service track,
                // the playlist's current item is used. Failing both, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.type.isLiveStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio199710.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and player state before rebuilding, so
                // refreshPlaylistView can scroll back afterwards.
                savePlaybackState();
                startPlaylistExpand();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(Audio199710.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, with -1 (none) stored as 0, plus the player state
        // and current index, in this activity's own preferences.
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position survives even when onStop isn't reached.
        savePlaybackState();
        instanceRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is being handed over across a configuration change.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the action constant, and the track comes from pendingTrackIndex. A
        // denied or empty result does nothing, and the pending pair is cleared in every case.
        switch (requestCode) {
            case ACTION_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ACTION_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ACTION_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used when showWriteSettingsDialog opens the system settings
        // screen. If the grant is now present, the pending action goes on to the
        // storage-permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
