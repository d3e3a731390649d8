/*
 * Shows a playlist of audio tracks in a list with transport controls, and drives playback by
 * sending start-service intents to a bound AudioService while a bound AudioCacheService supplies
 * per-track download state. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio199671_PlaylistManager. The manager's results
 * arrive as broadcasts that replace the shared playlist field and hand it to the service. onStart
 * binds both services and registers three receivers and onStop undoes all of it, so service calls
 * are guarded by null or bound checks. Shuffle and repeat modes persist in shared preferences, and
 * setting a track as ringtone, notification or alarm sound first goes through the write-settings
 * and storage permission steps.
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
 * The three interfaces route the transport buttons, row taps and per-row context menus back into
 * this activity; refreshList creates the adapter with this activity passed for each listener role.
 */
public class Audio199671
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Holds -1 until onCreate resolves it through AppInfo.getAppNameId; the value is then passed
     * to AppInfo.getAppName whenever share text falls back to the app name.
     */
    int themeColor;

    //pending permission request and the track it applies to
    private int pendingPermissionRequest;
    /**
     * Paired with pendingPermissionRequest: both hold -1 when nothing is pending and are set
     * together by setSoundWithStoragePermission and promptWriteSettings, so the chosen track
     * survives the round trip through the system settings screen or the runtime permission prompt.
     * Each completion or refusal path resets both to -1.
     */
    private int pendingTrackIndex;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stopped state
     * should blank the title.
     */
    private String statusText;
    /**
     * Track whose info is being fetched; it is non-null from the track-info menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a recreated activity
     * knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch behind the progress dialog; cancelling that dialog or destroying the
     * activity cancels it, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with instance state, and compared by hasNewHtml to decide whether a live
     * stream's metadata should be fetched again.
     */
    volatile String lastHtml;

    /**
     * Non-null from onServiceConnected until onDestroy, so each use below checks it first; a
     * disconnect clears serviceBound but keeps this reference.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * non-null means currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Starts as STREAM and is replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType;

    /**
     * The list shown on screen. It is replaced by the service's own object when both hold the same
     * tracks, by the manager's playlist on LOADED or EXPANDED broadcasts, or built once from
     * resource arrays when the list is not expandable.
     */
    private Playlist playlist;

    /**
     * True when the track types and files allow expansion; the list is then loaded and saved
     * through the playlist manager, and onRestart and onStop act on it. Saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    //for saving UI state
    private boolean showProgress;
    /**
     * showProgress remembers a spinner request made before the refresh menu item existed, and
     * needRefreshAction decides whether that item stays in the menu; both are saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null when the options menu has not been built yet or the refresh entry was removed;
     * showRefreshProgress and hideRefreshProgress check this before touching it.
     */
    private MenuItem refreshItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playerCallback;

    //layout widgets
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use; onStop nulls titleView and seekBar so the
     * next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Reused by showToast so a new message replaces the visible text instead of queueing another
     * toast.
     */
    private Toast toast;
    /**
     * toolbarColor is the primary swatch painted behind the controls; activeColor and
     * inactiveColor start at a fixed translucent white and are recomputed by applyThemeColors
     * before the indicators are tinted.
     */
    private int toolbarColor;
    private int activeColor;
    private int inactiveColor;

    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned to the toolbar or
     * removed.
     */
    private boolean shareMenuVisible;
    /**
     * Flipped by blinkerTask on each run to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in an instance initializer, so it is bound to the looper of the thread that
     * constructs the activity, the main thread; the posts from showTrackInfo and onPrepareDialog
     * run there.
     */
    private final Handler handler;
    /**
     * Set true when the framework asks for a retained non-configuration instance and reset to
     * false in onPause.
     */
    private boolean retaining;
    /**
     * Holds -1 until onCreate reads the default display rotation.
     */
    private int displayRotation = -1;

    static {
        // Static state shared by every instance; sParentChecker answers isParentReachable.
        sFirstRun = true;
        sParentChecker = new ParentNavigator();
    }

    {
        // Runs before the constructor body of each instance; the -1 values of the two pending
        // fields are the "nothing pending" markers the permission flow checks.
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        themeColor = -1;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        pendingTrackIndex = -1;
        pendingPermissionRequest = -1;
        playerType = PlayerType.STREAM;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the write-settings screen opened by promptWriteSettings returns. If the grant
     * now exists and a request was recorded, the flow continues with the storage-permission step
     * for the saved track; otherwise the pending pair is cleared so no later result acts on it.
     * Other request codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == PERMISSION_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Assigned in an instance initializer so the anonymous connection can reach this activity's
     * fields; it is the connection given to bindService in onStart and playTrack and to
     * unbindService in onStop.
     */
    private ServiceConnection audioConnection;
    { audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cast to ServiceBinder succeeds only when the binder is a local object, so this
            // needs the service in the same process; serviceRef yields the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the seek bar and play/pause buttons
            // reflect the service's current track as soon as the connection exists.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            // Decides which playlist object the two sides share: an empty service receives ours
            // without autoplay, a service holding the same tracks lends its object to the activity
            // so both see one current index and state, and a service playing another list is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                final Playlist sp = audioService.getPlaylist();
                if ((sp == null) || (sp.size() == 0)) {
                    //the service has no playlist, so let's supply ours
                    audioService.setPlaylist(playlist);
                    // Start position 0 and autoplay off mean handing over the list does not itself
                    // begin playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(sp)) {
                    //the service has same tracks, so use the service's playlist
                    playlist = sp;
                    //update the service's start track index, but don't auto-load the track
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is repointed at the service's object so row highlights follow
                    // the service's current index.
                    final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(sp);
                    }
                }
                // A pending refresh can start playback only now that a service exists to receive
                // the play intent.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the persisted modes once the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only serviceBound is cleared here; serviceBinding keeps its value until onStop
            // resets both.
            serviceBound = false;
        }
    };
    }

    /**
     * serviceBinding is set before bindService in onStart and playTrack so a second onStart during
     * the connection delay does not bind again; onStop resets both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Bound in onStart and unbound in onStop; cacheService is used only while it is non-null.
     */
    private ServiceConnection cacheConnection;
    { cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName arg0, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Once the cache service is available, a CacheRefreshTask reconciles cache entries
            // with the current playlist; owner is assigned before execute because doInBackground
            // dereferences it on the worker thread.
            cacheService.playItem(AUDIO_CACHE_FILENAME);
            cacheTask = new CacheRefreshTask();
            cacheTask.owner = Audio199671.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Dropping playerCallback here leaves nothing pointing at the disconnected cache
            // service.
            cacheBound = false;
            playerCallback = null;
        }
    };
    }

    private static final String AUDIO_CACHE_FILENAME = "Audio199671_cache.dat";

    /**
     * Switches for the context menu entries; onCreateTrackContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * The three sound request codes double as the type argument of setSoundWithStoragePermission
     * and are mapped to RingtoneManager types there and in onRequestPermissionsResult; code 50
     * identifies the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    private static final int PERMISSION_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context menu entries carry the action in their group id and the track position in their item
     * id. The literal groups 11, 12, 13 and 19 used in onCreateTrackContextMenu have the same
     * values as DOWNLOAD_PLAY, DOWNLOAD, CANCEL_DOWNLOAD and DELETE.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_ENQUEUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sFirstRun;
    private static ParentNavigator sParentChecker;

    /**
     * State of the track-info dialog: filled by showTrackInfo, rendered by onPrepareDialog, and
     * saved and restored with instance state so the dialog content survives rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;

    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop talk to the service through intents; previous and next move the service
     * when it plays this list and otherwise only move the local selection.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            // The list is handed over before the play intent so the service plays this playlist at
            // its current index; without a list the index extra falls back to 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, stepping only changes which row is current
                // here and redraws the rows; nothing is sent to the service.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Two-state toggle between SEQUENTIAL and SHUFFLE; the current mode is read from
                // preferences, not from the list.
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                repeatMode = getRepeatMode();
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
    }

    /**
     * Builds the per-row menu. Nothing is added for a null playlist or an invalid position, and
     * each entry stores the row position as its item id so onContextItemSelected can find the
     * track again.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item gets the generic header
                // instead of its title.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a telephony radio; hasTelephony treats a missing TelephonyManager as
            // present.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries depend on the item's cache state: queued or downloading offers
            // cancel, a cached file offers delete, anything else offers download and prefetch.
            // They appear only while the cache service is bound.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu; an id of -1 means the
        // item did not come from that menu and it goes to the superclass.
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            Intent intent;
            String trackDescription;
            AudioItem ai;
            switch (groupId) {
                // Only records the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog, which reads pendingTrackItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        ai = playlist.getItem(index);
                        if (ai != null) {
                            if (ai.type.isLiveStream()) {
                                this.pendingTrackItem = ai;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                this.pendingTrackItem = ai;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    return true;
                // Play and enqueue both go through playTrack, which makes the row current and
                // sends the play intent.
                case MENU_GROUP_PLAY:
                    playTrack(index);
                    return true;
                case MENU_GROUP_ENQUEUE:
                    playTrack(index);
                    return true;
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; on any other row they do nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_STOP:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Resetting the current track also seeks the player to 0 and clears its saved
                // progress; for any other row only the cache progress is cleared, which needs the
                // cache service. Rows redraw only when one of these happened.
                case MENU_GROUP_RESET:
                    if (audioService != null) {
                        boolean changed = false;
                        if (playlist != null) {
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                    changed = true;
                                }
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        ai = playlist.getItem(index);
                        if (ai != null) {
                            // With the cache service bound the call goes to it directly; otherwise
                            // a DELETE intent carrying the URI starts the service to do the same.
                            if (cacheService != null) {
                                cacheService.deleteItem(ai.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                // Prefetch and download differ only in autoplay: the third argument and the
                // AUTOPLAY extra are true here and false in the DOWNLOAD branch. Live streams are
                // skipped in both.
                case MENU_GROUP_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        ai = playlist.getItem(index);
                        if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(ai.uri, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        ai = playlist.getItem(index);
                        if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(ai.uri, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if ((playlist != null) && (cacheService != null)) {
                        ai = playlist.getItem(index);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    return true;
                // Setting a sound takes two grants: write-settings first, through the system
                // screen when missing, then the storage runtime permission inside
                // setSoundWithStoragePermission.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
                        } else {
                            promptWriteSettings(PERMISSION_REQUEST_CODE_RINGTONE, index);
                        }
                    }
                    return true;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
                        } else {
                            promptWriteSettings(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
                        }
                    }
                    return true;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(PERMISSION_REQUEST_CODE_ALARM, index);
                        } else {
                            promptWriteSettings(PERMISSION_REQUEST_CODE_ALARM, index);
                        }
                    }
                    return true;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            ai = playlist.getItem(index);
                            if (ai != null) {
                                // Example: title "Intro" with artist "Band" and no album, year or
                                // shareable URI gives the listening_to string around "Intro
                                // (Band)".
                                trackDescription = describeTrack(ai);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
            }
        }
        // Unknown groups and the item id -1 reach the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199671_activity_title);
        //inflate the music_controls layout in place of its stub
        final ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            final View mc = placeholder.inflate();
            if (mc == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached from an earlier lookup; each one found routes its clicks
        // to onClick.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several handlers, so the layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        // Restores dialog and progress state. A restored pendingTrackItem sets both flags, so a
        // fetch that was under way is treated like an open info dialog.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            //restore the pending track info request
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                wasGettingTrackInfo = true;
                wasShowingTrackInfo = true;
            }
            //restore the track info strings
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            //restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is pushed into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // refreshPending is cleared on every creation, so a pending start does not carry over from
        // a previous instance.
        refreshPending = false;
        boolean forceRefresh = false;

        // are we loading or expanding the track list?
        if (!Audio199671_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists come from the manager: the saved copy is requested here, and
            // PlaylistManagerReceiver continues the flow when the LOADED or NOT_LOADED broadcast
            // arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199671_track_types, R.array.Audio199671_track_files);
            if (playlistExpandable) {
                // forceRefresh swaps the one-day age limit for 0 when the info dialog was showing
                // or loading before recreation.
                forceRefresh = wasShowingTrackInfo || wasGettingTrackInfo;
                needRefreshAction = true;
                //expand again once the saved playlist is older than a day
                loadPlaylist(forceRefresh ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the persisted shuffle and repeat modes, and shown at once through refreshList.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199671/playlist_673933_627090_199671";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio199671_track_files,
                        R.array.Audio199671_track_titles,
                        R.array.Audio199671_track_descriptions,
                        R.array.Audio199671_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the list;
            // only a fresh start recomputes the flags, and a running expansion gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199671_track_types, R.array.Audio199671_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio199671_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLinearLayout);

        // The rotation is recorded once per creation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes the toolbar theme's text color the active color until
        // onToolbarSwatchReady supplies an accent swatch.
        applyThemeColors(-1);
    }

    /**
     * Task and pending item are cleared at once; the dialog work is posted to the handler so
     * removeDialog and showDialog run on its looper. The progress dialog is removed, the info
     * fields are rebuilt from the item plus any metadata, and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no metadata.
                    if ((metadata != null) && (metadata != ShoutcastInfo.empty())) {
                        // Example: item title "Radio" with song title "Tune" produces "Radio", a
                        // blank line, then "Tune".
                        final String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on this path so their sections hide in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; while lastHtml is null every
     * non-null value counts as new.
     */
    private boolean hasNewHtml(final String html) {
        boolean result;
        if (html != null) {
            if (!html.equals(lastHtml)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Title with extras becomes "Title (album, artist, year)" using only the parts present; a
     * shareable URI is appended after a space; a track without a title uses its URI alone. The
     * result is always wrapped in the listening_to string, even when the description is empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        String itemTitle, itemAlbum, itemArtist, itemYear;
        boolean hasAlbum, hasArtist, hasYear;
        if (track != null) {
            itemTitle = track.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                itemAlbum = track.album;
                itemArtist = track.artist;
                itemYear = track.year;
                hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                hasYear = (itemYear != null) && (itemYear.length() > 0);
                // Example: album "A" and year "1999" with no artist yield "Song (A, 1999)"; a year
                // alone yields "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    description += itemTitle + " (";
                    if (hasAlbum) {
                        description += itemAlbum;
                        if (hasArtist) {
                            description += ", " + itemArtist;
                        }
                        if (hasYear) {
                            description += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        description += itemArtist;
                        if (hasYear) {
                            description += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        description += itemYear;
                    }
                    description += ")";
                } else {
                    description = itemTitle;
                }
                if (track.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                // Without a title the URI is used by itself, and this branch skips the
                // shareable-URI step.
                itemTitle = track.uri;
                if ((itemTitle != null) && (itemTitle.length() > 0)) {
                    description = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The pair is recorded first so onRequestPermissionsResult can find the track. Without storage
     * permission the request is made, after a rationale dialog when the system advises one, with
     * the type as request code; with the permission already granted the sound is set at once and
     * the pair cleared.
     */
    private void setSoundWithStoragePermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest is read when OK is tapped, and
                                        // it still equals type unless another request replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Audio199671.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing the rationale clears the pair so no later
                                        // result acts on this track.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than the three sound codes set nothing but still clear the pair.
            switch (type) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From Build.VERSION_CODES.M on, writing system settings needs a special grant checked by
     * Settings.System.canWrite; earlier releases report true here.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Managed dialogs are built once per id and cached by the activity until removeDialog, while
     * onPrepareDialog runs before every show; the progress dialog is removed after each fetch so a
     * fresh one is built next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dlg) {
                        // Cancelling stops the fetch and forgets the item; when no task exists the
                        // dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent because the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear the flag so the dialog is neither saved
                                // as open nor refilled on prepare.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned when allowed; the refresh item is kept only when needRefreshAction
     * is true, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops blinking and cancels any info fetch; the service reference is dropped because onStop
     * has already unbound the connection.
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

    /**
     * Share prefers what the service plays: its now-playing text unless it equals the no_track
     * placeholder, plus the item's URI when shareable. Without a service track it describes the
     * list's current item, and with no text at all it shares the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        String songInfo = "";
        final int itemId = item.getItemId();

        final Intent intent;
        boolean handled = false;

        switch (itemId) {
            case R.id.share:
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        final String listeningTo = getString(R.string.no_track);
                        if (!title.equals(listeningTo)) {
                            songInfo = getString(R.string.listening_to, title);
                        }
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (songInfo.length() > 0) {
                            songInfo += " ";
                        }
                        songInfo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    songInfo = describeTrack(playlist.getCurrentItem());
                }
                if (songInfo.length() == 0) { //share app info then
                    songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songInfo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can scroll back
                // once the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only while a playlist exists.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and current track whenever the activity leaves the
     * foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retaining = false;
    }

    /**
     * For track info, every section is hidden when its value is null or empty and shown with its
     * text otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skips filling when the dialog is not meant to show or its view was never
                // inflated.
                if (!(showingTrackInfo && (trackInfoView != null))) {
                    break;
                }

                // An empty title shows the track_has_no_title string instead.
                TextView tracktitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tracktitle != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        tracktitle.setText(getString(R.string.track_has_no_title));
                    } else {
                        tracktitle.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; the offset is 0 for a freshly opened dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            // Live streams fetch stream metadata only when hasNewHtml reports a new URI, and
            // otherwise show the dialog with empty metadata; other tracks read their tags from an
            // asset or remotely. A null item posts the error task.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            PlaylistSelectionListener psl = new PlaylistSelectionListener(this, item);
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(psl);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        final TrackInfoLoadedListener til = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(til);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder leaves the URI as it is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a task is posted that shows the dialog with the item alone.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackDialogTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask itemTask = new RemoteInfoTask(til);
                            trackInfoTask = itemTask;
                            itemTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu radio item matching each persisted mode; an unexpected repeat mode falls
     * back to the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode checkedMode;
                checkedMode = getShuffleMode();
                final int idToCheck = (checkedMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem itemToCheck = shuffleModeMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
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
                        break;
                }
                MenuItem subItem = repeatModeMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The sound request codes equal the types passed to setSoundWithStoragePermission. A grant
     * sets the sound for pendingTrackIndex; a denial or empty result does nothing. The pair is
     * cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped, an expandable list follows the manager's stored status: EXPANDED
     * re-expands, SAVED reloads with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Audio199671_PlaylistManager.getStoredStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate reads back. The dialog's scroll offset is written only while the
     * info dialog shows; without it onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        //save dialog progress state
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        //save the track info dialog strings
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        //save status text
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds both services and registers the three receivers, each only when not already done, so a
     * repeated onStart adds no second binding or registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the seek bar in case the service is already bound from an earlier start.
        updateSeekBar();
    }

    /**
     * Mirrors onStart in reverse; an expandable list is saved first unless the manager is already
     * saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable) {
            if (!Audio199671_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the services are unbound; its loop checks isCancelled
        // between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Cached views are dropped so they are looked up again; with seekBar null the progress
        // updater stops rescheduling itself.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();


    }

    @Override
    protected void onToolbarSwatchReady(final int primarySwatch, final int accentSwatch) {
        // -1 means no primary swatch and the controls keep their background; the accent swatch, or
        // -1, goes to applyThemeColors either way.
        if (primarySwatch != -1) {
            this.toolbarColor = primarySwatch;
            LinearLayout lc = (LinearLayout) findViewById(R.id.music_controls);
            if (lc != null) {
                lc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Both the success and the error action end the same way: the MESSAGE extra, when present, is
     * shown as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(arg0, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a worker thread and returns whether any cache entry changed; owner must be set
     * before execute. Each row has its downloaded flag checked, queued downloads may start, stale
     * playing or streaming marks are reset, and the service's current track is marked with its
     * live state.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio199671 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] unused) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // deleteUnused holds the caching-enabled preference and downloadQueued the
                // auto-download preference.
                boolean deleteUnused = CachePrefs.isCachingEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    //what is being played by the service?
                    AudioItem ai = null;
                    if (isSamePlaylist) {
                        ai = owner.audioService.getCurrentItem();
                    } else {
                        // With another list playing, each row is compared against
                        // AudioItem.empty() instead of the service's track.
                        ai = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // The cancel check lets onStop end the loop between rows.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            CacheItem ci;
                            boolean isSameTrack = item.isSameTrack(ai);
                            if (owner.cacheService.hasItem(url)) {
                                ci = owner.cacheService.getItem(url);
                                // The flag is cleared unless caching is on and the file exists.
                                // Example: caching on with the file missing clears it; caching off
                                // clears it even when the file is present.
                                if (ci.downloaded && !(deleteUnused && owner.isCachedFilePresent(url))) {
                                    owner.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued rows start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is reset to STOPPED.
                                    if (!isSamePlaylist || !isSameTrack) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other service state leaves its status
                            // alone.
                            if (isSamePlaylist) {
                                if (isSameTrack) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag check runs.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url) && owner.cacheService.getItem(url).downloaded
                                    && !(deleteUnused && owner.isCachedFilePresent(url))) {
                                owner.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // Rows redraw only when the task finished uncancelled and reported a change.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are acted on only while the service plays this activity's list, so news
            // about another list leaves the controls alone.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    final String sType = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        // A null or unknown state string makes valueOf throw, and the broadcast is
                        // then ignored.
                        state = AudioService.PlaybackState.valueOf(sType);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        // Paused shows the play button and stops the time from blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        // Playing restarts progress polling through updateSeekBar and makes the
                        // time visible again.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the pause button and resets progress and time to 0:00 as
                        // soon as loading starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already reads no_track.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    //let the adapter redraw rows to indicate change
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn for every state change so the playing marks follow the
                    // service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while a seek bar is cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes no_track; a non-empty one is blanked while the
                    // service is stopped and the title does not already read no_track.
                    if ((title != null) && (title.length() != 0)) {
                        if (audioService != null) {
                            if ((audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && (!statusText.equals(
                                    getString(R.string.no_track))))) {
                                title = "";
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // The first test is implied by the second, so this branch runs for the ERROR
                    // action alone and puts its message in the title; TRACK_CHANGED changes
                    // nothing here.
                    String msg = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the list, NOT_LOADED triggers expansion, SAVED changes nothing,
     * and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context arg0, final Intent intent) {
            boolean wasPlaying = false;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old one; a service without a list counts as well.
                wasPlaying =
                        (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist pl = Audio199671_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The new list takes the persisted modes rather than its own.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the manager expands the list from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the field changes, as in the LOADED branch.
                wasPlaying =
                        (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist pl = Audio199671_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner hides even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status reacts; it hides the spinner.
                final String sStatus = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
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

    //hands the new playlist to the service, keeping the service's current track selected
    private void synchronizeServicePlaylist(final Playlist newPlaylist) {
        // When the service holds another instance with the same tracks, the current row is carried
        // over: the service's own index if it still points at the service's current item,
        // otherwise a search of the new list by item and then by URI. The service's player state
        // is copied onto the new list before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                if (!sp.matches(playlist)) {
                    // A service list with different tracks is left in place, and nothing is handed
                    // over.
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = sp.getCurrentIndex();
                    // Example: index 3 in the service's list no longer holds the service's current
                    // item, so the item is searched in the new list; found at 5, row 5 becomes
                    // current.
                    if ((index == -1) || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current row unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks on disk the path the cache service reports for the URL; a null or empty URL or an
     * unbound cache service gives false.
     */
    private boolean isCachedFilePresent(final String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or
     * valid item, for live streams, and for ringtones without telephony. Otherwise the item,
     * playlist folder and RingtoneManager type go to SetRingtoneService; SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR actions.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(final String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(final String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * The row is made current in the list first, so rows highlight it even without a service. The
     * item comes through the adapter, and a null adapter or item stops here; with a service the
     * list is handed over and a play intent carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = (pa != null) ? (AudioItem) pa.getItem(index) : null;
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping titleView makes the next updateSeekBar refill the title from the
                // service's now-playing text.
                titleView = null;

                // If the connection dropped, the same play intent is used to bind again; otherwise
                // the seek bar is refreshed.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards to
     * the same JSON file loadPlaylist reads. The manager's current playlist is first set to a
     * fresh expander result with the persisted modes and cache key. The spinner stays until an
     * EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199671_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199671/playlist_673933_627090_199671";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio199671_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199671_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199671_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199671_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199671_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199671_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void setTrackTitle(final String title) {
        // Recorded even when the view is missing, so the text survives recreation through
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The adapter is created on the first call and only repointed afterwards; the list then
     * scrolls to the row saved by savePlaylistPosition, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199671));
            } else {
                final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on another list; a paused service on this list is left alone. The flag clears only
            // once both a playlist and a service exist.
            if (refreshPending) {
                if ((playlist != null) && (audioService != null)) {
                    final boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!wasPlaying) {
                            playTrack(0);
                        }
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    //Seek bar progress updater
    private Runnable progressUpdater;
    { progressUpdater = new Runnable() {
        @Override
        public final void run() {
            //if we are connected to the player, update slider position
            if (audioService != null) {
                // Polls every 1000 ms while the service plays; the chain ends once playback stops,
                // the seek bar is dropped in onStop, or the service is gone, and updateSeekBar
                // starts it again.
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 goes to the seek bar, which clamps progress to its
                        // minimum, and the time reads 0:00.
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
    }

    /**
     * True only when a service is bound and reports the same tracks as this activity's list; most
     * controls and receivers gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a list its player
     * state and current index, in this activity's private preferences. commit writes synchronously
     * before onPause returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * The playlist to save is handed over through setCurrentPlaylist before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.action.SAVE", null, this, Audio199671_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199671_playlist.json");
        Audio199671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the persisted mode, SEQUENTIAL by default. Enum.valueOf returns a constant or throws,
     * so the fallback chain below runs only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme for repeat: the REPEAT_MODE key, OFF by default, fallbacks only for a null
     * prefs.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Before the menu item exists the request is remembered in showProgress and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Clears both the spinner and any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        showProgress = false;
    }

    /**
     * Re-finds the seek bar on each call and enables it only when the service plays this list.
     * With a loaded track it sets max to the duration, the position and both time labels, and
     * starts the progress updater while playing. The listener forwards only user drags to seekTo.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                int position, duration;
                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null titleView means the title has not been filled since the last reset,
                    // so it is taken from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    // Example: a duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The play/pause buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, and callers branch on which; dismissing the
     * dialog fires the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener c) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(c)
                .create()
                .show();
    }

    /**
     * The pair is recorded before the system MANAGE_WRITE_SETTINGS screen opens for this package;
     * onActivityResult resumes the flow under request code 50. Declining clears the pair.
     */
    private void promptWriteSettings(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise a phone type other
     * than NONE is required.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * -1 takes the active color from the toolbar theme's text color, keeping the previous value
     * when that theme attribute is absent; any other value is used directly. The inactive color
     * derives from the active one through the theme's secondary text color. Shuffle and repeat
     * start inactive until their indicators are updated.
     */
    private void applyThemeColors(final int accentSwatch) {
        if (accentSwatch == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            activeColor = accentSwatch;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only when playing is true and the service plays this list; otherwise play
        // shows, so when both buttons exist exactly one is visible.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private final Runnable blinkerTask;
    { blinkerTask = new Runnable() {
        // Each run toggles the current-time text. Instance initializers run in textual order, so
        // this runnable exists before blinkTimer is constructed with it below.
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };
    }

    private BlinkTimer blinkTimer;
    { blinkTimer = new BlinkTimer(blinkerTask); }

    /**
     * Applies the repeat mode to the service, the list and the indicator, then persists it under
     * REPEAT_MODE. The menu paths pass null text, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String initialToast) {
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
        if (initialToast != null) {
            if (initialToast.length() > 0) {
                showToast(initialToast);
            }
        }
    }

    /**
     * SHUFFLE reorders the local list at once. The service's list gets the mode too and is
     * reshuffled only when there is no local list to compare with or hasSameOrder reports a
     * different order. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String initialToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !sp.hasSameOrder(playlist) : true) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (initialToast != null) {
            if (initialToast.length() > 0) {
                showToast(initialToast);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and tint it inactive; SHUFFLE keeps the current
     * icon and tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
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
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon, and the second
     * setColorFilter there replaces the first, so the active color is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The value goes out as the maximum age in milliseconds: one day from onCreate and onRestart,
     * or 0 from onCreate after recreation with the info dialog involved. PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED outcomes.
     */
    private void loadPlaylist(final long expandAfter) {
        Intent mgrIntent = new Intent("com.mivorio.dev627090.app673933.Audio199671.PlaylistManager.action.LOAD", null, this, Audio199671_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199671_playlist.json");
        mgrIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", expandAfter);
        startService(mgrIntent);
    }

    /**
     * Reuses one toast, creating it on first use; null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null) {
            if (s.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }
}
