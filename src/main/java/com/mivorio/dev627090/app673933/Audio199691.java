/*
 * Drives a screen that lists audio tracks and offers play, pause, skip, shuffle and repeat
 * controls, while actual playback is done by a bound AudioService and download state is kept by a
 * bound AudioCacheService. The playlist is either built straight from resource arrays in onCreate
 * or requested from Audio199691_PlaylistManager. That manager's LOADED, NOT_LOADED and EXPANDED
 * broadcasts reach PlaylistManagerReceiver, which adopts the result, pushes it to the service
 * through syncServicePlaylist and rebinds the adapter. The playlist, audioService and cacheService
 * fields are shared by the UI callbacks, the three receivers and CacheSyncTask, and shuffle and
 * repeat modes live in shared preferences and are copied onto each playlist. onStart binds the
 * services and registers receivers and onStop releases them, while track details flow from
 * showDialog(3) through the fetch task started in onPrepareDialog to showTrackInfo and then
 * showDialog(2).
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
 * Handles clicks on its own control buttons and also receives the row click and row context-menu
 * callbacks raised by PlaylistAdapter, which is why refreshList passes this activity for three of
 * the adapter's constructor arguments.
 */
public class Audio199691 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.TrackContextMenuListener {
    /**
     * Background color reported by onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and re-applied in onCreate; the service receiver compares it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it keeps its
     * reference across onStop and onStart; callers guard it because clicks and broadcasts can
     * arrive before the first connection.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered, from onStart to onStop; the null
     * check in onStart prevents a second registration and onStop nulls the field after
     * unregistering.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the resource arrays describe a playlist that the manager service must expand; it
     * chooses between the asynchronous load path and the direct build in onCreate, and gates
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view is swapped for a spinner; null before onCreateOptionsMenu has
     * run or when the refresh entry was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu honors it and
     * showRefreshProgress clears it once applied. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean firstLaunch = true;

    /**
     * Static, so one navigator is shared by every instance of this activity; consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

    /**
     * -1 in both fields means no sound request is pending; otherwise they hold the context-menu
     * group (1, 2 or 3) and the list position while permission prompts or the system
     * write-settings screen are open.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionAction = -1;
    /**
     * Feature switches that decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; shareOptionEnabled governs the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Overwritten from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindRequested covers the gap
     * after bindService is called and before the connection arrives, so onStart and playTrack do
     * not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tracks the cache-service binding separately so onStart binds it and onStop unbinds it at
     * most once each.
     */
    private boolean cacheBound = false;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Created once in updateSeekBar and reused; it posts itself on the seek bar every 1000 ms
     * while the service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Flipped on each blinkTimer tick; the tick shows the time view when it is true and hides it
     * when false.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the thread that constructs the activity, the main thread, so fetch callbacks post
     * their UI work here.
     */
    private final Handler handler = new Handler();

    /**
     * Tints for active and inactive controls; these initial values are replaced by
     * applyThemeColors during onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True while the track-info dialog (id 2) is up; saved in the instance state so its content is
     * restored, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView; // don't save
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and re-applied in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text for the rows of the info dialog, filled by showTrackInfo and saved across recreation; a
     * null or empty value hides that row's heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose details are being fetched while progress dialog 3 shows; fetch listeners compare
     * their own item with this one by reference and drop results once it has been cleared or
     * replaced.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask; // don't save
    /**
     * Live-stream URI that onPrepareDialog compares against to skip a metadata fetch and show
     * empty info instead; volatile so reads see the latest write from any thread. Saved in the
     * instance state under LastBad7Html.
     */
    volatile String lastBadHtml;

    private CacheLoader cacheLoader;
    /**
     * Background reconciliation of cache records with the playlist, started when the cache service
     * connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the cache service connects; the download actions in onContextItemSelected fall back
     * to sending intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * -1 until onCreate resolves it from AppInfo; it selects the app name used in the fallback
     * share text.
     */
    int themeIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the controls, wires listeners and the list, restores saved dialog and menu state,
     * then picks how the playlist arrives: loaded or expanded by the manager service, built
     * directly from resources, or left to an operation the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199691_activity_title);
        // The controls layout is inflated into the stub; with an inflated id of NO_ID the inflated
        // root keeps the id from its own layout. If inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are found lazily, and each null check lets the layout omit a control without a
        // crash; all of them route to onClick.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, which lets RecyclerView skip relayout of
        // the container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance, since later code only reads it.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Reads back the keys written by onSaveInstanceState. restoringTrackInfo is true when a
        // fetch was in flight or the info dialog was open, which later forces a load max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A null statusText means no title was recorded, so the view keeps the text from its
            // layout.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // The manager reports whether a load or expansion is already running; only when none is
        // does this activity start the step itself.
        if (!Audio199691_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199691_track_types,
                R.array.Audio199691_track_files);
            // Expandable playlists come from the manager service with a max age of DAY_IN_MILLIS
            // on a plain start and 0 when track info is open or being restored; the reply arrives
            // later in PlaylistManagerReceiver, so playlist stays null until then.
            if (playlistExpandable) {
                needRefreshAction = true;
                // saved playlist may be at most one day old
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A plain playlist is built synchronously from the four resource arrays, given the
                // persisted shuffle and repeat modes and this class name as owner, and shown at
                // once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199691/playlist_673933_627090_199691";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio199691_track_files,
                    R.array.Audio199691_track_titles, R.array.Audio199691_track_descriptions,
                    R.array.Audio199691_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // An operation is already running, so none is started. Only a fresh start without
            // saved state recomputes the flags, since otherwise they were restored above; while
            // expanding, the spinner is requested and deferred through startProgressWhenReady if
            // the menu does not exist yet.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199691_track_types, R.array.Audio199691_track_files);
            }
            if (Audio199691_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can return null, in which case lastRotation keeps -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the accent from the toolbar theme rather than from a
        // supplied color.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share action sits in the toolbar when enabled and is removed otherwise; the refresh
     * action exists only when needRefreshAction is set, and a spinner requested before this point
     * is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the modes stored in preferences, not the playlist
     * fields; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                int modeId;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = modeSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases change the mode but report false, so those items also reach
     * super.onOptionsItemSelected. Repeat changes need a playlist; without one nothing changes and
     * the item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The scroll position is stored before expansion so refreshList can scroll back to it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text prefers the service's now-playing text wrapped in listening_to,
            // followed by the current item's URI when shareable: for now-playing "Song" and
            // shareable URI U it is the listening_to string for "Song", a space, then U. Without a
            // service track it uses buildTrackLabel on the playlist's current item, and finally
            // the app name.
            case R.id.share:
                String trackLabel = "";
                if (audioService != null && audioService.hasTrack()) {
                    String tt = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track counts as no title, leaving the label
                    // empty unless the URI is added.
                    if (tt != null && tt.length() > 0 && !tt.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, tt);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasShareableUri()) {
                        String full;
                        if (trackLabel.length() > 0) {
                            full = trackLabel + " ";
                        } else {
                            full = "";
                        }
                        full += curItem.uri;
                        trackLabel = full;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem curItem = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(curItem);
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop goes to the service as a startService intent carrying its stop action; without
            // a known service nothing is sent, yet the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant now holds, the stored request resumes through checkPermissionAndSet; otherwise the
        // pending request is dropped.
        if (requestCode == 50) { // returning from WRITE_SETTINGS permitted screen
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
                    checkPermissionAndSet(pendingPermissionType, pendingPermissionAction);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
     * fetched. Managed dialogs are kept by the framework until removeDialog, so their content is
     * set in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                View infoView = factory.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view.
                trackInfoView = infoView;
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps the dialog from being
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears pendingTrackItem so a late
                        // listener result fails its identity check; removeDialog drops the kept
                        // dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Runs on each showDialog call. For dialog 2 it copies the trackInfo fields into the rows; for
     * dialog 3 it starts the fetch whose result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Rows are filled only while the flag is set; each of the artist, album, year, stream
            // and description rows shows heading, divider and text together, or hides all three
            // when its value is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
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
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // before layout there is no content height to scroll through.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use MetadataFetchTask
            // on the URI unless it equals lastBadHtml or is null, in which case empty info is
            // shown without a request.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        // The listener captures the item at creation; onLoaded proceeds only while
                        // pendingTrackItem is still that same object, so a cancelled or superseded
                        // request is ignored.
                        MetadataFetchTask.LoadListener receiver = new MetadataFetchTask.LoadListener() {
                            AudioItem requestingItem = pendingTrackItem;

                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                if (pendingTrackItem == requestingItem) {
                                    showTrackInfo(requestingItem, info);
                                }
                            }
                        };
                        MetadataFetchTask mdTask = new MetadataFetchTask(receiver);
                        trackInfoTask = mdTask;
                        mdTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataFetchTask.LoadListener receiver = new MetadataFetchTask.LoadListener() {
                        AudioItem requestingItem = pendingTrackItem;

                        @Override
                        public void onLoaded(ShoutcastInfo info) {
                            if (pendingTrackItem == requestingItem) {
                                showTrackInfo(requestingItem, info);
                            }
                        }
                    };
                    // Asset tracks are opened through the asset manager with the playlist folder
                    // as prefix: folder "audio" and URI "a.mp3" open "audio/a.mp3", and a null or
                    // empty folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask aTask = new AssetInfoTask(receiver);
                        trackInfoTask = aTask;
                        try {
                            String fullPath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
                            aTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    final AudioItem requestingItem = item;

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(requestingItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are fetched by
                        // RemoteInfoTask from their URI.
                        RemoteInfoTask rTask = new RemoteInfoTask(receiver);
                        trackInfoTask = rTask;
                        rTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * A null URI counts as not different, so it takes the empty-info path.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the request state on the calling thread, then posts the UI work to the handler. The
     * title gains the stream's current song after two line separators, so item "Radio" with song
     * "Tune" reads "Radio", a blank line, "Tune"; non-empty info also yields a block with online
     * state, listener counts and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                final ShoutcastInfo si = info;

                @Override
                public void run() {
                    removeDialog(3);
                    // Null info or the very object returned by ShoutcastInfo.empty(), compared by
                    // reference, shows only the item title and an empty stream row.
                    if (si == null || si == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + si.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online text; each following line formats
                        // listener counts and bitrate through string resources, separated by the
                        // platform line separator.
                        sb.append(si.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            .append(nl)
                            .append(getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners))
                            .append(nl)
                            .append(
                                getString(R.string.metadata_peak_listeners, si.peakListeners))
                            .append(nl)
                            .append(getString(R.string.metadata_max_listeners, si.maxListeners)).append(nl)
                            .append(getString(R.string.metadata_bitrate, si.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are emptied so their rows are hidden, the description
                    // comes from the playlist item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set just above.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service holds this activity's
     * playlist; broadcasts about any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as the enum constant's name; a missing or unknown name makes
                // valueOf throw, and the broadcast is ignored.
                String stateStr = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateStr);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (state) {
                    // Preparing refreshes the title, shows the pause button, stops the time blink
                    // and resets progress to 0:00.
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
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blink of the current time; preparing, playing and
                    // stopping stop it and leave the view visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before resetting.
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
                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text is replaced by an empty one
                // when the service is stopped and the title does not already read no_track.
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState curState = audioService.getState();
                        if (curState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Shows the message extra of either registered ringtone broadcast as a long toast; no toast
     * appears without a message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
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

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the persisted modes,
     * sync it with the service, rebind the list and refresh the indicators. LOADED also saves the
     * playlist and restarts the blink when the service is paused on it; EXPANDED hides the spinner
     * even when no playlist came back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // mergeWithService is decided before the field is replaced, comparing the
                // service's playlist with the previous one, so a service holding the older version
                // of this list, or none, receives the new one.
                boolean mergeWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio199691_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (mergeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // A load that produced no playlist falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean mergeWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio199691_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (mergeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {

            } else if ("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status arrives as an enum name; only ERROR_EXPANDING has an effect,
                // hiding the spinner.
                String statusString =
                    intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Hands newPlaylist to the service, carrying over the service's current track when its
     * playlist is a different instance of the same list. The matches check uses the playlist
     * field, which both callers set to newPlaylist first. A service playlist that neither matches
     * nor is the same list leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the track is searched in the new list, first as an
                    // item and then by URI. Example: index 3 no longer holds the playing item,
                    // which sits at 5 in the new list, so 5 is used; a -1 result leaves the new
                    // list's index as it was.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // Don't trust this index. Look for the track in the new playlist.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceIndex = newPlaylist.indexOf(serviceTrack);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // the lists already match.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Formats the title with whichever of artist, album and year are present in parentheses, then
     * a space and the URI when shareable, and wraps the result in listening_to. For title "Song",
     * artist "Band", album "Live" and no year the inner text is "Song (Band, Live)"; without a
     * title it is the URI or empty.
     */
    private String buildTrackLabel(AudioItem curItem) {
        String full;
        if (curItem != null) {
            full = curItem.title;
            if (full != null && full.length() > 0) {
                String artist = curItem.artist;
                String album = curItem.album;
                String year = curItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    full += " (";
                    if (hasArtist) {
                        full += artist;
                        if (hasAlbum) {
                            full += ", " + album;
                        }
                        if (hasYear) {
                            full += ", " + year;
                        }
                    } else if (hasAlbum) {
                        full += album;
                        if (hasYear) {
                            full += ", " + year;
                        }
                    } else if (hasYear) {
                        full += year;
                    }
                    full += ")";
                }
                if (curItem.hasShareableUri()) {
                    if (full.length() > 0) {
                        full += " ";
                    }
                    full += curItem.uri;
                }
            } else {
                String url = curItem.uri;
                if (url != null && url.length() > 0) {
                    full = curItem.uri;
                } else {
                    full = "";
                }
            }
        } else {
            full = "";
        }
        full = getString(R.string.listening_to, full);
        return full;
    }

    /**
     * The save request carries only the filename; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.action.SAVE", null, this,
            Audio199691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199691_playlist.json");
        Audio199691_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the request so onRequestPermissionsResult and the rationale dialog can finish it
     * later. With storage write permission already granted it sets the sound at once, mapping
     * groups 1, 2 and 3 to RingtoneManager's ringtone (1), notification (2) and alarm (4) types,
     * and clears the pending request.
     */
    private void checkPermissionAndSet(int requestCode, int action) {
        pendingPermissionType = requestCode;
        pendingPermissionAction = action;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system prompt is raised only after the user confirms;
            // declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the permission request code, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio199691.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(action, 1);
                    break;
                case 2:
                    setRingtone(action, 2);
                    break;
                case 3:
                    setRingtone(action, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Completes the stored request with its list position when the first result is a grant; the
     * pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int action[]) {
        switch (requestCode) {
            case 1:
                if (action.length > 0 && action[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionAction, 1);
                }
                break;
            case 2:
                if (action.length > 0 && action[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionAction, 2);
                }
                break;
            case 3:
                if (action.length > 0 && action[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, action);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Explains the need and, on confirmation, opens the system screen for modifying settings for
     * this package with request code 50; onActivityResult resumes or drops the stored request when
     * the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int action) {
        pendingPermissionType = requestCode;
        pendingPermissionAction = action;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionAction = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
            .show();
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Moves the playlist to the position and, if the adapter has an item there and the service is
     * known, hands the playlist to the service and starts playback with TRACK_INDEX. Binding
     * follows the start request when not yet bound. Nulling titleView makes the next updateSeekBar
     * pull the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(position);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * On connection it takes the service from the binder and refreshes the seek bar and blink,
     * then reconciles playlists: an empty service receives this playlist, while a service already
     * holding the same list becomes the source, with the field and adapter switched to its
     * instance so both share index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioService = (AudioService) binderBridge.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending refresh starts playback at the first track now that the service is
                // available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, calls playItem with the cache data filename and starts
     * CacheSyncTask; activity is set before execute because doInBackground dereferences it
     * immediately.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            cacheService = (AudioCacheService) binderBridge.serviceRef.get();
            cacheBound = true;
            String cacheFilename = "Audio199691_cache.dat";
            cacheService.playItem(cacheFilename);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199691.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Binds the cache service and the player service, the latter with a START action and
     * PLAYER_TYPE 0, registers receivers for service, ringtone and playlist-manager broadcasts,
     * and refreshes the seek bar with whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * For expandable playlists it calls AdManager.refresh and reacts to the manager's status:
     * EXPANDED triggers a new expansion and SAVED reloads the saved file with a one-day max age;
     * other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199691_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Releases in this order: the cache binding, a save of the playlist unless the manager is
     * mid-expansion, the sync task, the player binding and the receivers. bindRequested and the
     * receiver fields are reset so onStart binds and registers again; cached views are dropped and
     * the spinner hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable) {
            boolean isExpanding = Audio199691_PlaylistManager.isExpanding(this);
            if (!isExpanding) {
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the scroll position and current track each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * Stops the blink, cancels any fetch and clears pendingTrackItem so a late listener result is
     * dropped, then releases the service reference.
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
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when present, so a
     * restore without it yields null; the info scroll offset is read from the live dialog only
     * while it shows, otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Play gives the service this playlist and its current index, or 0 without a playlist. Next
     * and previous go to the service only while it holds this playlist; otherwise they just move
     * the local index and redraw rows, and without a playlist a toast reports the error.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    break;
            }
        }
    }

    /**
     * statusText is set even if the view is missing so the title survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * One Toast is reused so rapid mode changes replace the message instead of queueing several;
     * null or empty messages show nothing.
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

    private Toast toast = null;
    /**
     * Each tick toggles the current-time view between visible and invisible, making it blink while
     * paused; code that stops the timer sets the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Pause is visible only while playing and the service holds this playlist; otherwise play is
     * visible, so exactly one of the two shows when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playOurs = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playOurs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up each time and enables it only when the service holds this playlist.
     * With a track it sets max to the duration and shows position and total time, where -1 shows
     * 0:00, and while playing it posts progressUpdater one second out; without a track progress is
     * 0. The listener acts only on user drags and seeks only when this playlist is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, as left by playTrack and onStop, makes this pull the title
                    // from the service once.
                    if (titleView == null) {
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
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (progressUpdater == null) {
                            // The runnable reschedules itself after each update while the service
                            // plays and stops rescheduling once playback ends.
                            progressUpdater = new Runnable() {
                                @Override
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
                                            if (audioService.isPlaying()) {
                                                seekBar.postDelayed(this, 1000);
                                            }
                                        }
                                    }
                                }
                            };
                        }
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
     * With the menu item available the spinner replaces it now; otherwise the request is recorded
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal icon and cancels any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to expand the resource arrays into a playlist, with SAVE_AFTER_EXPANDING
     * set and the playlist filename. A playlist built from an expander with the cache key and
     * persisted modes but no track arrays is stored through setCurrentPlaylist before the intent
     * starts; completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expIntent = new Intent("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio199691_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199691/playlist_673933_627090_199691";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio199691_PlaylistManager.setCurrentPlaylist(expander.build());
        expIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio199691_track_files);
        expIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio199691_track_titles);
        expIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio199691_track_descriptions);
        expIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio199691_track_types);
        expIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
            "Audio199691_playlist.json");
        expIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expIntent);
        showRefreshProgress();
    }

    /**
     * Requests the saved playlist file, passing the allowed age as MAX_AGE_MILLISECS; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void startPlaylistLoad(long allowableAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app673933.Audio199691.PlaylistManager.action.LOAD", null,
            this, Audio199691_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
            "Audio199691_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS",
            allowableAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The first call creates the adapter with this activity as context and as both listeners;
     * later calls swap its playlist. The saved scroll position is restored, and a pending refresh
     * starts track 0 when the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199691);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (stopped) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index to this activity's private preferences, where refreshList reads
     * listIndex back; commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Reads the mode from the shared preferences file also written by setShuffleMode, defaulting
     * to SEQUENTIAL when unset; the fallbacks to the playlist, the service and SEQUENTIAL apply
     * only when no preferences object is returned. A stored name that is not an enum constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeKey = "PLAYLIST_MODE";
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(shuffleModeKey, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Applies the mode to the local and service playlists, shuffling each when turning it on; the
     * service list is not reshuffled when hasSameOrder reports it already matches the local one.
     * The mode is then shown and persisted, with a toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on only changes the tint to the accent color; the other modes reset the icon
     * and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as loadShuffleMode, defaulting to OFF when no mode is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeKey = "REPEAT_MODE";
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(repeatModeKey, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Repeat goes to the service through its setRepeatMode rather than through its playlist, and
     * onto the local playlist; then the indicator and the stored preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon and
     * differ by tint, inactive versus accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected decodes. Track info needs an item, the ringtone entry also needs a
     * cellular radio, and download entries need a downloadable item and a bound cache service:
     * cancel while queued or downloading, delete when cached, otherwise download and prefetch.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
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
     * The item id is the list position and the group id the action. Sound actions need the
     * write-settings grant first; info marks the item pending and shows dialog 3, whose
     * preparation starts the fetch. Prefetch and download differ only in the last startDownload
     * argument, matching the AUTOPLAY extra sent when no cache service is bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Write-settings access is checked before storage permission; without it the
                // system screen is requested and the flow resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind touch the service only when the row is the
                        // current track of the playlist the service holds.
                        boolean pausePlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

                        if (pausePlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stopPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

                        if (stopPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewindPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

                        // Rewinding the current track seeks the service to 0; for any row the
                        // cached progress is reset when the cache service is bound, and rows
                        // redraw if either happened.
                        if (rewindPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        if (rewindPlaying || cacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's answer directly; every matched group reports
                // handled.
                default:
                    handled = super.onContextItemSelected(item);
                    return handled;
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch and leaves the controls background unchanged; the text color
     * goes to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatch = color;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Accent is the given color or, for -1, the text color of the toolbar theme; inactive is that
     * theme's secondary text color relative to accent, or accent when the theme attribute is
     * missing. Buttons and texts take the accent and the two indicators the inactive tint, which
     * updateShuffleIndicator and updateRepeatIndicator later adjust by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                Context swatch = ThemeUtils.getThemedContext(this, styleId);
                accentColor = ThemeUtils.getTextColor(swatch);
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            Context swatch = ThemeUtils.getThemedContext(this, styleId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(swatch, accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * none does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only RingtoneManager's ringtone (1), notification (2) and alarm (4) types and throws
     * for anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeStr;
        switch (ringtoneType) {
            case 1:
                typeStr = getString(R.string.ringtone);
                break;
            case 2:
                typeStr = getString(R.string.notification_sound);
                break;
            case 4:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeStr;
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist and an item at the position
     * exist, that the item is not a live stream, and that a ringtone is not requested without a
     * cellular radio, each failure showing its toast. Otherwise the item, playlist folder and type
     * go to SetRingtoneService, whose outcome returns as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast
                            .makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns whether anything
     * changed; onPostExecute then redraws the rows unless cancelled. Both loops test isCancelled
     * each step, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199691 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean itemsChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled fileExists is false for every downloaded record, so all
                // downloaded flags are cleared; with it enabled only records whose file is missing
                // lose the flag.
                boolean deleteDownloaded = CachePrefs.isCachingEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, ourPlaylist is false, so every record
                    // marked playing or streaming is set to stopped and no status is copied from
                    // the service.
                    AudioItem currentTrack = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.uri;
                        boolean thisTrack = playlistItem.isSameTrack(currentTrack);
                        CacheItem cacheItem;
                        if (activity.cacheService.hasItem(url)) {
                            cacheItem = activity.cacheService.getItem(url);
                            boolean isSaved = cacheItem.downloaded;
                            if (isSaved) {
                                boolean fileExists = deleteDownloaded && activity.cacheService != null
                                    && url != null && url.length() > 0
                                    && new File(activity.cacheService.getFilePath(url)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    itemsChanged = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued records start downloading when auto-download is enabled, but
                            // only for downloadable items that are not live streams.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(playlistItem.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                                // A record still marked playing or streaming that is not the
                                // service's current track in this playlist is set to stopped.
                                if (!ourPlaylist || !thisTrack) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        // The current track's record mirrors the service: streaming or playing
                        // while playing, paused while paused; a stopped service leaves it
                        // unchanged.
                        if (ourPlaylist && thisTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    itemsChanged = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.uri;
                        CacheItem cacheItem;
                        if (activity.cacheService.hasItem(url)) {
                            cacheItem = activity.cacheService.getItem(url);
                            boolean isSaved = cacheItem.downloaded;
                            if (isSaved) {
                                boolean fileExists = deleteDownloaded && activity.cacheService != null
                                    && url != null && url.length() > 0
                                    && new File(activity.cacheService.getFilePath(url)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheSvc = activity.cacheService;
                }
                itemsChanged = false;
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged) {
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
}
