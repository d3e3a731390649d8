/*
 * Shows one fixed playlist of audio tracks in a RecyclerView above a bar of playback controls, and
 * drives playback through a bound AudioService instead of playing anything itself. The playlist is
 * built at once from resource arrays or, when expandable, requested from
 * Audio199687_PlaylistManager, whose broadcasts hand it back through that manager's static
 * current-playlist slot. The activity, its receivers and its async tasks share the playlist,
 * audioService and cacheService fields. onStart binds both services and registers the receivers,
 * and onStop undoes all of it. Per-track context menus add track info, ringtone, share and cache
 * actions, some behind runtime permission steps.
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
 * Acts as click listener for the control bar and as both row-click and context-menu listener for
 * PlaylistAdapter; refreshList passes this activity three times to the adapter constructor for
 * those roles.
 */
public class Audio199687
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Context-menu items carry the action in their group id and the track position in their item
     * id, so onContextItemSelected switches on the group and uses getItemId() as the track index.
     */
    static final int CM_GROUP_ID_PLAY_TRACK     = 14;

    /**
     * These four groups are acted on only when the service is playing this playlist, and, except
     * for play, only when the item id names its current track.
     */
    static final int CM_GROUP_ID_PLAY           = 15;
    static final int CM_GROUP_ID_PAUSE          = 16;
    static final int CM_GROUP_ID_STOP           = 17;
    static final int CM_GROUP_ID_RESET          = 18;

    /**
     * The request codes 1, 2 and 3 that onContextItemSelected passes to handleWritePermission
     * equal these three group values, and onRequestPermissionsResult maps them to the ringtone,
     * notification and alarm types.
     */
    static final int CM_GROUP_ID_SHOW_TRACK_INFO= 6;
    static final int CM_GROUP_ID_SET_RINGTONE_TRACK       = 1;
    static final int CM_GROUP_ID_SET_NOTIFICATION_TRACK   = 2;
    static final int CM_GROUP_ID_SET_ALARM_TRACK          = 3;
    static final int CM_GROUP_ID_SHARE_TRACK    = 4;

    /**
     * onCreateTrackContextMenu adds these groups with the literal values 11, 12, 13 and 19, which
     * equal these constants, so onContextItemSelected routes them to the matching cases.
     */
    static final int CM_GROUP_ID_CACHE_DOWNLOAD = 11;
    static final int CM_GROUP_ID_CACHE_STREAM   = 12;
    static final int CM_GROUP_ID_CACHE_DELETE   = 13;
    static final int CM_GROUP_ID_DELETE_CACHED  = 19;

    /**
     * Ids for dialogs created through showDialog; onCreateDialog builds them once and
     * onPrepareDialog refills them every time they are shown.
     */
    private static final int DIALOG_TRACK_INFO        = 2;
    private static final int DIALOG_LOADING_AUDIO     = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult only acts on results
     * that carry this code.
     */
    private static final int REQUEST_TYPE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_KEY_WHEN_EXPANDING = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Holds pendingItem as a Parcelable; when it is present on restore, onCreate treats a track
     * info load as still in progress.
     */
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_BAD_HTML      = "LastBad7Html";

    private static final String STATE_KEY_TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Vertical scroll offset of the description text in the track info dialog, reapplied by
     * onPrepareDialog.
     */
    private static final String STATE_KEY_TRACK_INFO_SCROLLVIEW = "TrackInfoScrollY";

    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and the share
     * actions use it to name the app when a track cannot be described.
     */
    int appIndex = -1;

    private static boolean sEnabled = true;

    /**
     * Created with the activity, so its posts run on the main thread; the info callbacks use it to
     * remove and show dialogs from there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView; it may be replaced by the playlist manager's broadcasts
     * or by the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Carry a ringtone request across the permission dialogs: the request code (1 to 3) and, in
     * pendingType, the track index. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * showProgress remembers that the refresh spinner must appear once the options menu exists;
     * needRefresh decides whether the menu keeps its refresh item at all.
     */
    private boolean showProgress;
    private boolean needRefresh;

    // 0xDFFFFFFF, a slightly translucent white
    private int activeColor = -536870913;
    /**
     * Starts equal to activeColor; applyToolbarColors recomputes both from the toolbar theme or
     * the swatch color.
     */
    private int inactiveColor = -536870913;
    private int swatchColor;

    /**
     * serviceStarting is set as soon as bindService is called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    //=======================
    boolean showingTrackInfo;
    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onSaveInstanceState
     * stores them, and onPrepareDialog turns each non-empty one into a visible row.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Uri of the last live stream whose metadata fetch failed, written from the fetch task's error
     * callback; isNewHtml uses it so the same uri is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being loaded; it stays non-null while the loading dialog is up and is
     * cleared by showTrackInfo, the dialog's cancel listener and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the loading dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    View infoView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Shared by all instances; isParentReachable asks it whether navigation up to a parent is
     * possible.
     */
    private static ParentNavigator themeHelper = new ParentNavigator();
    /**
     * The options menu's refresh item, or null before the menu is created and when needRefresh
     * removed the item; progress-indicator calls check it first.
     */
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Gates for the context-menu actions and the toolbar share item; all start true, and each
     * matching handler checks its flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When set, the first track starts once the service connects or the list refreshes; onCreate
     * resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Blink phase read and flipped by the blinkTimer runnable.
     */
    private boolean timeVisible = false;
    /**
     * Connection state and handles for AudioCacheService; cacheTask is the reconciliation task
     * started on each connect and cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader holder;
    private CacheRefreshTask cacheTask;

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers
     * them, and onStop unregisters them and sets them back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives
     * recreation through the saved state.
     */
    private String statusText;
    /**
     * Display rotation recorded when the activity was created.
     */
    private int lastRotation = -1;

    // Toggles the current time on and off, so it blinks while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Applies the current phase and then flips it, so consecutive ticks alternate: a false
        // phase hides the time and the next tick shows it again.
        public void run()
        {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    //=======================
    private AudioService audioService;
    /**
     * Receives the bound AudioService and reconciles its playlist with the one this activity
     * holds, then refreshes the seek bar and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through its serviceRef field; the result is kept in
            // audioService until onDestroy clears it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused when the activity connects starts the time display blinking
            // at once, as the Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Runs only when this activity already has a playlist; a connect that arrives before
            // the playlist manager replies changes nothing, and the receiver syncs later.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if  (p == null || p.size() == 0) {
                    // The audio service doesn't have a playlist, so set it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(p)) {
                        // Same track list; the shuffle and/or repeat mode may be different
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(p);
                        }
                    }
                }

                // A refresh that requested playback before the service was bound starts the first
                // track now and clears the request.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators always show the stored preference values, not the playlist's own
            // fields.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Also reached after every rebind in onStart, so each connect starts a fresh
            // CacheRefreshTask.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199687_cache.dat");
            // The task reads the activity's fields from its background thread through this back
            // reference; onStop cancels it.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio199687.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the holder reference along with the bound flag; cacheService itself is left
            // as it was.
            cacheBound = false;
            holder = null;
        }
    };

    /**
     * Row taps play that track; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the menu for one row; every item uses the row position as its item id. The title and
     * track info entries need a non-null item, the ringtone entry also needs a phone, and the
     * cache entries need a downloadable item and a bound cache service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_GROUP_ID_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(CM_GROUP_ID_SET_RINGTONE_TRACK, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_GROUP_ID_SET_NOTIFICATION_TRACK, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_GROUP_ID_SET_ALARM_TRACK, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_GROUP_ID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                // Adds exactly one cache choice set: cancel while the item is queued or
                // downloading, delete once it is cached, otherwise both download (group 12) and
                // prefetch (group 11).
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
     * Returning from the write-settings screen, the grant is checked again with canWriteSettings
     * instead of reading resultCode; if granted the pending request moves on to the storage
     * permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_TYPE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingType != -1) {
                    handleWritePermission(pendingRequestCode, pendingType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Prev and next go to the service only while it
     * plays this playlist; otherwise they just move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service always gets this activity's playlist before the play intent, so
                    // pressing play switches the service to this list at its current index, or
                    // index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Get current mode and switch to other
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Get current mode and switch to other
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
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
     * The item id is the track index set by onCreateTrackContextMenu, and -1 goes straight to
     * super. Each known group returns true even when its guard blocks the action, so only unknown
     * groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        boolean handled = false;

        if (track != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {

                case CM_GROUP_ID_PLAY_TRACK:
                    playTrack(track);
                    handled = true;
                    break;

                // Only records the item and shows the loading dialog; onPrepareDialog for
                // DIALOG_LOADING_AUDIO starts the actual fetch from pendingItem.
                case CM_GROUP_ID_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_LOADING_AUDIO);
                        }
                    }
                    handled = true;
                    break;

                // Two permission steps: if the app may already write system settings it goes
                // straight to the storage permission step, otherwise it first asks for the
                // write-settings grant and resumes in onActivityResult.
                case CM_GROUP_ID_SET_RINGTONE_TRACK:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(1, track);
                        }
                        else {
                            handleWriteSettingsPermission(1, track);
                        }
                    }
                    handled = true;
                    break;

                case CM_GROUP_ID_SET_NOTIFICATION_TRACK:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(2, track);
                        }
                        else {
                            handleWriteSettingsPermission(2, track);
                        }
                    }
                    handled = true;
                    break;

                case CM_GROUP_ID_SET_ALARM_TRACK:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleWritePermission(3, track);
                        }
                        else {
                            handleWriteSettingsPermission(3, track);
                        }
                    }
                    handled = true;
                    break;

                // Shares plain text through the system chooser; without a playlist or item it only
                // shows an error toast and starts nothing.
                case CM_GROUP_ID_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent intent = null ;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                // Fallback naming the app when describeTrack yields empty text.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Downloadable, non-live items only. A bound cache service is called directly;
                // otherwise a DOWNLOAD intent starts the service, so the action also works before
                // the bind completes. The AUTOPLAY extra here is true.
                case CM_GROUP_ID_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Same path as CM_GROUP_ID_CACHE_DOWNLOAD with the AUTOPLAY value false in both
                // the direct call and the intent.
                case CM_GROUP_ID_CACHE_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancels a queued or running download; it needs a bound cache service and does
                // nothing otherwise.
                case CM_GROUP_ID_CACHE_DELETE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case CM_GROUP_ID_PLAY:
                    playTrack(track);
                    handled = true;
                    break;

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; the service's start position and auto-play are reset
                // first.
                case CM_GROUP_ID_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case CM_GROUP_ID_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                // Rewinds the service when the row is its current track, and resets the stored
                // progress for the row's uri when the cache service is bound; rows are redrawn
                // only if either happened.
                case CM_GROUP_ID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Removes the cached file for the row, directly through the bound cache service or
                // through a DELETE intent when it is not bound.
                case CM_GROUP_ID_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Order matters: the controls must be inflated before buttons are looked up, the RecyclerView
     * and layout manager must exist before refreshList runs, and the saved state must be read
     * before deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199687_activity_title);

        // The control bar comes from a ViewStub; when inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);            // -1
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if still null; updatePlayPauseButtons uses the same lazy
        // lookup.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because savePlaylistState and refreshList read and
        // restore the first visible position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks the unset value.
        if (appIndex == -1) {
            appIndex = AppInfo.getAppNameId(this);
        }

        // True when the info dialog was showing or an info load was pending before recreation; it
        // shortens the playlist load's age limit below.
        boolean startAnimation = false;
        if (savedInstanceState != null) {
            // Chained assignment: showingTrackInfo and startAnimation both take the saved flag.
            startAnimation = showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                startAnimation = true;
            }
            infoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            // A missing scroll key, saved only while the dialog was showing, restores as 0.
            infoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLLVIEW, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            // Shows the saved title at once, before the service reconnects and sends fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean(STATE_KEY_WHEN_EXPANDING);
            needRefresh = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }

        refreshPending = false;
        // A load already running in the playlist manager, for example from the previous instance
        // before rotation, is not started twice; its broadcast reaches this instance's receiver
        // instead.
        if (!Audio199687_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199687_track_types, R.array.Audio199687_track_files);
            if (playlistExpandable) {
                // Need to set up a playlist even if it won't be shown to get the audio service setup
                needRefresh = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;           // 24 hours
                // A max age of 0 is passed instead of one day when the info dialog was showing or
                // loading.
                if (showingTrackInfo || startAnimation) {
                    maxAgeMillis = 0;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Static list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same cache key that expandPlaylist uses.
                expander.cacheKey = "Audio199687/playlist_673933_627090_199687";
                expander = expander.addTracks(this, R.array.Audio199687_track_files, R.array.Audio199687_track_titles,
                        R.array.Audio199687_track_descriptions, R.array.Audio199687_track_types);
                // A static list is built synchronously, so refreshList can show it immediately
                // without any broadcast.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start computes these; after recreation the restored values stand.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199687_track_types, R.array.Audio199687_track_files);
                needRefresh = playlistExpandable;
            }

            // Requests the spinner; if the menu is not built yet, showProgress defers it to
            // onCreateOptionsMenu.
            if (Audio199687_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout inlineLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, inlineLayout);

        // Records the display rotation at creation time into lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in infoView so onPrepareDialog and
     * onSaveInstanceState can reach it. The loading dialog's cancel listener cancels the running
     * task and removes the dialog, so the next showDialog builds it again and onPrepareDialog runs
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and back both clear the flag, so a later save no longer
                                // records the dialog as showing.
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

            case DIALOG_LOADING_AUDIO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; cancelling after the task finished
                        // leaves everything to showTrackInfo, which already cleared infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_AUDIO);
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

    /**
     * The share item is always shown in the toolbar or removed entirely. The refresh item is kept
     * only when needRefresh is set, and refreshItem captures it so a spinner deferred by
     * showProgress can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        MenuItem item;
        if (needRefresh) {
            item = menu.findItem(R.id.refresh);
            refreshItem = item;
            if (showProgress) {
                showProgressIndicator();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Tears down what onStop does not: the blink timer, a running info task and the service
     * reference. Unbinding and receivers are handled in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Items that return true here are not offered to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean success = false;

        // Handle item selection
        if (id == R.id.share) {
            String text = "";
            // Share text prefers the service: its now-playing text unless empty or the no-track
            // string, plus the item's uri when shareable. Without a loaded service track, the
            // playlist's current item is described instead, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            success = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            success = true;
        }
        else if (id == R.id.refresh) {
            // Saves the scroll position and player state before requesting a new expansion, since
            // the expanded list replaces the adapter's playlist.
            savePlaylistState();
            expandPlaylist();
            success = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items report success only when a playlist exists; without one they fall
            // through to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Saves the first visible row and player state on every pause, so refreshList can scroll back
     * after any restart.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Called each time a managed dialog is shown, so both dialogs are refilled from the current
     * fields rather than from when they were created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Only fills the view while showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && infoView != null) {
                TextView text;
                View view;

                text = (TextView) infoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text.setText(infoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional row has a heading, a divider and a text view that are shown or
                // hidden together. showTrackInfo sets artist, album and year to empty strings, so
                // after it those three rows stay hidden.
                view = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                text = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; before layout the scroll
                        // view has no content height and scrollTo would clamp the offset to 0.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            scrollView.post(new Runnable() {

                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_LOADING_AUDIO) {

            // Showing the loading dialog starts the fetch for pendingItem; every branch ends in
            // showTrackInfo, which removes this dialog and opens the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    // If this is the same html page that failed before, don't ask again
                    String html = item.uri;
                    // A live-stream uri that failed last time skips the network fetch and shows
                    // the item's own data with empty metadata.
                    if (isNewHtml(html)) {
                        pendingItem = item;
                        MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {

                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            public void onError(String url, int code) {
                                // Recording the failed uri lets isNewHtml skip it on the next
                                // request.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{html});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {

                    // Non-live items read tag info: assets through their file descriptor, anything
                    // else from the uri. A null TrackInfo falls back to the playlist item itself.
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo audioItem) {
                            showTrackInfo(audioItem != null ? audioItem : item, ShoutcastInfo.empty());
                        }

                        public void onLoadInfoFailed() {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            // Assets in a playlist folder are opened by folder-relative path; for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            // AssetManager.openFd throws when the asset cannot be opened, for
                            // instance when it is missing. Pending state is cleared and the item's
                            // own data is shown instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // Posted so the dialog being prepared is removed only after the
                            // current showDialog call has finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_AUDIO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No pending item, for example after a restore without one, closes the loading
                // dialog on the next main-thread pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_LOADING_AUDIO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entry that matches the stored shuffle and repeat preferences each time the
     * menu opens; shuffle treats every non-sequential mode as on, and repeat falls back to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Check the entry of the current mode
                Playlist.ShuffleMode mode = loadShuffleMode();
                switch (mode) {

                    case SEQUENTIAL:
                        item = subMenu.findItem(R.id.shuffle_mode_off);
                        break;

                    default:
                        item = subMenu.findItem(R.id.shuffle_mode_on);
                        break;

                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Check the entry of the current mode
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {

                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleWritePermission. On a grant, the track index kept in
     * pendingType is set as the chosen sound; a denial does nothing. The pending pair is cleared
     * for every code, handled or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Expandable playlists resume from the manager's status: an expanded list is expanded again,
     * and a saved one is reloaded with a one-day age limit. Other statuses leave the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio199687_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;           // 24 hours
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when non-null, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the scroll y, as we may have recreated the dialog.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt(STATE_KEY_TRACK_INFO_SCROLLVIEW, infoScrollY);
            }
        }

        outState.putString(STATE_KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(STATE_KEY_WHEN_EXPANDING, showProgress);
        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the cache service and the audio service with auto-create and registers the three
     * receivers, each only if not already registered. The audio bind uses a START action intent
     * and is guarded by serviceStarting against a second call while a bind is pending.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever service reference is already held;
        // onServiceConnected refreshes it again once the bind completes.
        updateSeekBar();
    }

    /**
     * Reverses onStart: unbinds both services, cancels the cache task and unregisters the
     * receivers. An expandable playlist is saved unless the manager is already saving it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio199687_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Dropping the cached views makes the next lookups find them again; with trackTitleView
        // null, updateSeekBar also sets the title afresh from the service.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch of -1 means none was found, leaving the control bar background as it was. The
     * status bar color then becomes the active tint; -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored; a stored string
     * that is not a constant name makes valueOf throw IllegalArgumentException. The null fallback
     * runs only if getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String s = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same pattern as loadShuffleMode with the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String s = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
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

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * stores the mode name and shows the message, if any. A null message, as passed from the
     * options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when hasSameOrder reports that it differs from
                // this playlist, so a list already shuffled above is not shuffled a second time
                // when both fields hold it.
                boolean isSame = (playlist != null) ? p.hasSameOrder(playlist) : false;
                if (!isSame) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the setting
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String s = mode.name();
                editor.putString("PLAYLIST_MODE", s);
                // commit writes synchronously, so loadShuffleMode sees the new mode immediately.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field write on
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the setting
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String s = mode.name();
                editor.putString("REPEAT_MODE", s);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on only retints the button with the active color; off resets the drawable and uses
     * the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; both repeating modes end tinted with activeColor
     * and OFF with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused, so rapid taps replace the shown text instead of queueing several
     * toasts.
     */
    private void showToast(String message)
    {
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
     * Asks the playlist manager service to expand the playlist from the resource arrays and save
     * the result. It replies with a PLAYLIST_EXPANDED or ERROR broadcast, both of which hide the
     * spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199687_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199687/playlist_673933_627090_199687";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();

        String className = getClass().getName();
        expander.ownerClassName = className;
        Playlist p = expander.build();

        // The Playlist object travels through the manager's static slot, not the intent, so it
        // must be set before startService.
        Audio199687_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199687_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199687_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199687_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199687_track_types);

        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199687_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgressIndicator();
    }

    /**
     * Saves this playlist to the JSON file through the manager, handing it over through the same
     * static slot before the SAVE intent starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.SAVE", null, this, Audio199687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199687_playlist.json");
        Audio199687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With no refresh item yet, the flag is left set and onCreateOptionsMenu shows the spinner
     * once the item exists.
     */
    private void showProgressIndicator()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        }
        else {
            // The menu isn't ready yet; show the progress once it is
            showProgress = true;
        }
    }

    /**
     * Always clears the deferred flag, even when there is no menu item to reset.
     */
    private void hideProgressIndicator()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        showProgress = false;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, with NO_POSITION, such
     * as an empty list, stored as 0; refreshList scrolls back to it. With the fifth row on top, 4
     * is stored.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int pointIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pointIndex == RecyclerView.NO_POSITION) {
                pointIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pointIndex);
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
     * True only with a bound service whose playlist isSamePlaylist treats as this one; most
     * service commands and all broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for a null uri and for the uri whose fetch failed last.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing system settings, so older versions
     * always report true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A device whose telephony reports PHONE_TYPE_NONE has no phone; when the telephony service is
     * missing it is treated as available.
     */
    private boolean isPhoneAvailable()
    {
        boolean available;

        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyService != null) {
            int phoneType = telephonyService.getPhoneType();
            available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            available = true;
        }
        return available;
    }

    /**
     * Remembers the request, then asks the user before opening the system write-settings screen
     * for this package; the answer returns through onActivityResult with
     * REQUEST_TYPE_WRITE_SETTINGS. Cancel or back clears the pending pair.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingType = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri selects this app's entry on the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(intent, REQUEST_TYPE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * Storage permission step. When granted it sets the sound at once and clears the pending pair.
     * Otherwise it requests permission, first explaining why if the system suggests a rationale,
     * and onRequestPermissionsResult finishes the job with the same request code.
     */
    private void handleWritePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int buttonId)
                            {
                                switch (buttonId) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time; it still holds
                                        // the code stored at the top of this method unless another
                                        // request replaced it.
                                        ActivityCompat.requestPermissions(Audio199687.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {

                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams cannot be used,
     * and a ringtone needs a phone. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type; its result comes back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (! isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String name = ringtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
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
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; it
     * answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.action.LOAD", null, this, Audio199687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199687_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Moves this playlist's cursor even without a service, but only sends play when the adapter
     * has an item at that position and a service reference exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // Rebinding with the play intent covers a service that was unbound; the play
                // request itself was already sent by startService above.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's text color, when the theme attribute is
     * present; otherwise the previous value stays. The inactive color is the theme's secondary
     * text color, or the active color without a theme. Mode indicators get the inactive tint here
     * and are retinted by their update methods.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when the caller
     * reports playing and the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean playing = (visible && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the task and pending item at once so the loading dialog's cancel listener no longer
     * acts, then does all dialog work in a handler post on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_LOADING_AUDIO);
                    String crlf = System.getProperty("line.separator");
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else {
                        if (info.getSongTitle().length() > 0) {
                            // With metadata, the song title follows two line separators; for item
                            // title "Radio" and song "Song" the title becomes "Radio", a blank
                            // line, then "Song".
                            infoTitle = item.title + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }

                        //noinspection StringBufferReplaceableByString
                        infoShoutcast = new StringBuilder()
                                .append(info.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                .append(crlf)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Title plus album, artist and year in parentheses, joined by commas where present, then the
     * uri when shareable. For title "Song", album "A", artist "B" and no year this gives "Song (A,
     * B)". Without a title only a non-empty uri is used. The result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item)
    {
        String itemName = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    itemName = item.uri;
                }
            }
            else {
                itemName = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {

                    itemName += " (";
                    if (hasAlbum) {
                        itemName += album;
                        if (hasArtist) {
                            itemName += ", " + artist;
                        }
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        itemName += artist;
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemName += year;
                    }
                    itemName += ")";
                }

                if (item.hasShareableUri()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Enabled only while the service plays this playlist. It sets the maximum to the duration,
     * shows position and total time ("0:00" for -1), starts the once-a-second updater while
     * playing and attaches a listener that seeks the service on user drags.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position yet; the bar shows 0 and the text
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                /* ProgressBar. Let user seek to new position */
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser)
                            {
                                // Only user drags seek; the updater's own setProgress calls also
                                // trigger this listener with fromUser false.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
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
     * Runs every second while the service is playing and reschedules itself only then, so a pause
     * ends the loop; the Playing broadcast restarts it through updateSeekBar.
     */
    private Runnable progressUpdater =
            new Runnable() {
                public void run()
                {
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
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Background pass that brings each playlist item's cache entry in line with files and
     * playback. It clears downloaded flags, starts queued downloads when auto-download is enabled
     * and moves playing states to match the service. It returns whether anything changed so the
     * rows can be redrawn.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the background thread reads the activity's fields
         * through it.
         */
        Audio199687 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist;
            AudioService audioService;
            AudioCacheService cacheService;
            boolean changed = false;

            playlist = activity.playlist;
            audioService = activity.audioService;
            cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean deleteAutomatically = CachePrefs.isCachingEnabled();
                boolean downloadQueuedTracks = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, samePlaylist is false and the current-track branch
                    // below never runs, whatever playingTrack holds.
                    AudioItem playingTrack = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = playlist.size();
                    for (int index = 0; index < numTracks; ++index) {
                        // Checked before each item so onStop's cancel stops the loop part-way.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String downloadFrom = item.uri;
                            boolean isPlayingThis = item.isSameTrack(playingTrack);

                            if (cacheService.hasItem(downloadFrom)) {
                                CacheItem cacheItem = cacheService.getItem(downloadFrom);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // A downloaded entry keeps its flag only when caching is
                                    // enabled and its file exists at getFilePath; in every other
                                    // case it is marked not downloaded.
                                    if (deleteAutomatically) {
                                        AudioCacheService cacheService1 = activity.cacheService;
                                        if (cacheService1 != null && downloadFrom != null && downloadFrom.length() > 0) {
                                            fileExists = new File(cacheService1.getFilePath(downloadFrom)).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setDownloaded(downloadFrom, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream())
                                    {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming is stopped when
                                    // the service plays a different playlist or a different track.
                                    if (!samePlaylist || !isPlayingThis) {

                                        cacheService.setStatus(downloadFrom, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the service:
                            // streaming or playing while it plays, paused while paused; stopped
                            // leaves the entry unchanged.
                            if (samePlaylist && isPlayingThis) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(downloadFrom, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(downloadFrom, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(downloadFrom, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded-file check runs.
                    int numTracks = playlist.size();
                    for (int index = 0; index < numTracks; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String downloadFrom = item.uri;

                            if (cacheService.hasItem(downloadFrom)) {
                                CacheItem cacheItem = cacheService.getItem(downloadFrom);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (deleteAutomatically) {
                                        AudioCacheService cacheService1 = activity.cacheService;
                                        if (cacheService1 != null && downloadFrom != null && downloadFrom.length() > 0) {
                                            fileExists = new File(cacheService1.getFilePath(downloadFrom)).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setDownloaded(downloadFrom, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    cacheService = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only for a finished, uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its listeners, or swaps in the
     * current playlist, then scrolls to the saved row. A pending refresh plays the first track
     * when the service is stopped, or when it is paused on another playlist; && binds tighter than
     * ||.
     */
    private void refreshList()
    {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter audioAdapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio199687);
                recyclerView.setAdapter(audioAdapter);
            }
            else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }

            // Scroll to last saved location
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int pointIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pointIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track
    // when the service plays the same tracks
    private void syncServicePlaylist(Playlist p)
    {
        // Callers set the playlist field to p before calling, so matching the field is matching p.
        // A matching service list keeps p's index; a different list leaves the service untouched.
        // Otherwise the playing item's index in p is found, by item and then by uri, and p takes
        // the service's player state.
        if (audioService != null && p != null) {
            Playlist p1 = audioService.getPlaylist();
            if (p1 != null) {
                Playlist.prepare();
                if (!p1.matches(playlist)) {
                    if (!p1.isSamePlaylist(p)) {
                        return;
                    }
                    int track1 = p1.getCurrentIndex();
                    // The service list's index is trusted only when its item is the one the
                    // service reports; otherwise p is searched, and a null item leaves -1, which
                    // isValidIndex rejects.
                    if (track1 == -1 ||
                            ! AudioItem.areSame(p1.getItem(track1), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track1 = p.indexOf(item);
                            if (track1 == -1) {
                                track1 = p.indexOfUri(item.uri);
                            }
                        }
                        else {
                            track1 = -1;
                        }
                    }
                    if (p.isValidIndex(track1)) {
                        p.setCurrentIndex(track1);
                    }
                }
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    //managers
    //=======================
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        /**
         * Ignores every broadcast unless the service plays this playlist. State changes update the
         * bar, the buttons and the blink timer, then redraw the rows; position, text and error
         * broadcasts update the seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState playState;
                    // A missing or unknown state name makes valueOf throw NullPointerException or
                    // IllegalArgumentException, and the broadcast is dropped.
                    try {
                        playState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playState) {

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            // On stop the title is blanked unless it already shows the no-track
                            // text.
                            String currentText = statusText;
                            if (currentText != null &&
                                    !currentText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Pausing shows the play button and starts the blinking time display; the
                        // updater stops on its own.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no-track string; while stopped, other text is replaced
                    // by a blank title unless the no-track string is already shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both actions are handled alike: any MESSAGE extra is shown as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it into the
     * service and refresh the list. LOADED also saves it and restarts blinking when paused;
     * EXPANDED always hides the spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist p;
            if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: a service list equal to the old one, or no
                // service list, counts as playing this list; without a service it is false.
                boolean wasPlaying;
                if (audioService != null) {
                    Playlist p1 = audioService.getPlaylist();
                    wasPlaying = (p1 != null) ? p1.isSamePlaylist(playlist) : true;
                }
                else {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                p = Audio199687_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    if (wasPlaying) {
                        // wasPlaying can be true only with a non-null service, so this call always
                        // has one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying;
                if (audioService != null) {
                    Playlist p1 = audioService.getPlaylist();
                    wasPlaying = (p1 != null) ? p1.isSamePlaylist(playlist) : true;
                }
                else {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                p = Audio199687_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgressIndicator();
            }
            else if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev627090.app673933.Audio199687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted
                // on, by removing the spinner started in expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    }
}
