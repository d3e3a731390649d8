/*
 * Shows one audio playlist as a list, plays it through a bound AudioService and manages per-track
 * caching through a bound AudioCacheService. An expandable playlist is loaded or expanded by
 * Audio199695_PlaylistManager, which this activity starts with intents and hears back from through
 * PlaylistManagerReceiver broadcasts; any other playlist is built directly from resource arrays.
 * Playback state comes in through AudioServiceReceiver and is copied onto the seek bar, time
 * labels, title and play/pause buttons by syncPlaybackUi. onStart binds both services and
 * registers the three receivers, and onStop undoes each of them, so service calls are guarded
 * against a null reference. Context menu entries carry the track position as item id and the
 * action as group id, and lead to sharing, caching, a track-info dialog fed by background metadata
 * tasks, or setting a sound, which goes through a two-step permission flow.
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

public class Audio199695 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so all instances share one navigator; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentNavigator sParentHelper = new MivorioActivity.ParentNavigator();

    /**
     * Seeds the five feature flags below. It is true, so sharing, ringtone, notification sound,
     * alarm sound and the share menu item all start enabled.
     */
    private static boolean sEnabledFlag = true;

    /************/
    /* Settings */
    /************/

    // Menu settings
    int accentColor = -1;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set true for
     * expandable playlists and saved across recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded; // True if the refresh item is enabled
    private boolean shareEnabled = sEnabledFlag; // True if context menu item for sharing track is shown
    private boolean ringtoneEnabled = sEnabledFlag; // True if context menu item for setting track as ringtone is shown
    private boolean notificationSoundEnabled = sEnabledFlag; // True if context menu item for setting track as notification sound is shown
    private boolean alarmSoundEnabled = sEnabledFlag; // True if context menu item for setting track as alarm sound is show
    private boolean shareMenuEnabled = sEnabledFlag; // True if the share menu item should be shown and action enabled

    /*****************/
    /* Runtime state */
    /*****************/

    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track that the pending permission action applies to, or -1.
     */
    private int pendingPosition = -1;
    /**
     * onCreate resets it to false. refreshTrackList and onServiceConnected read it to start track
     * 0 and then clear it.
     */
    private boolean refreshPending; // True if the first track should start once the track list is refreshed
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // The type of player we're using
    /**
     * Set when a track-info request starts. onPrepareDialog reads it to start the fetch, and it is
     * saved as a parcelable so a fetch in progress restarts after recreation.
     */
    AudioItem pendingTrackItem; // Track whose info is being fetched

    /**
     * Holds a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu picks it up once refreshMenuItem is available.
     */
    private boolean showProgressOnReady; // True if refresh item hasn't appeared yet and we want to start the progress view as soon as it does
    /**
     * Also saved and restored under "StatusText", so the title survives recreation even before the
     * service reconnects.
     */
    private String statusText; // The currently-visible track title

    /**********/
    /* Member */
    /**********/

    private Toast toast = null; // For Showing quick messages to user
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the music controls
     * background.
     */
    int toolbarColor; // Background color of toolbar
    /**
     * Initial value is replaced by applyThemeColors, which runs at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = -536870913; // The color for visible enabled buttons
    /**
     * Starts equal to activeColor in applyThemeColors and is then replaced by the theme's
     * secondary text colour when the toolbar theme attribute resolves.
     */
    private int inactiveColor = -536870913; // The "active" color for items that aren't active (shuffle off, repeat off)

    /**
     * Set only by the connection callback, so it stays false while a bind request is still
     * pending.
     */
    private boolean serviceBound = false; // True if we're bound to AudioService
    /**
     * Set before bindService so a second onStart or playTrackAt does not issue another bind while
     * the first is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * True only after the cache connection callback has run; onStop unbinds only in that case.
     */
    private boolean cacheBound;
    /**
     * Visibility phase of the current-time label; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Taken from the binder's serviceRef in onServiceConnected. It is null until then and is
     * cleared again in onDestroy.
     */
    private AudioService audioService;

    /**
     * Taken from the cache binder. Code paths that act on the cache fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created with the activity, on the main thread. Metadata results use it to post dialog
     * changes instead of changing dialogs inside the callbacks that deliver them.
     */
    private final Handler handler = new Handler();
    private CacheLoader cacheLoader;
    /**
     * Display rotation captured in onCreate, or -1 when no default display is available.
     */
    private int lastRotation = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /* Async tasks */

    TrackInfoTask metadataTask; // Grabs the info for the item in pendingTrackItem
    /**
     * Started each time the cache service connects and cancelled in onStop, because it reads this
     * activity's fields from a background thread.
     */
    CacheSyncTask cacheSyncTask; // Syncs playlist and cache settings in background

    /* Saved */

    volatile String lastBadHtml;
    /**
     * Saved across recreation, so the managed track-info dialog is shown again with the same
     * content after a rotation.
     */
    boolean showingTrackInfo; // True while the track info dialog is showing
    /**
     * The trackInfo fields hold the text shown in the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and applied
     * through a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private View trackInfoView;
    /**
     * Can be swapped for the manager's loaded or expanded playlist, or for the service's own
     * instance once the service connects.
     */
    private Playlist playlist; // The playlist used to show the current track and to start playback

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null before the options menu is created or when the refresh item has been removed; the
     * spinner helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist goes through the playlist manager. It is saved as
     * "PlaylistIsExpandable" and recomputed on a fresh start.
     */
    private boolean playlistExpandable;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPosition != -1) {
                    saveWithPermission(pendingPermissionType, pendingPosition);
                }
            } else {
                // Canceled or failed to grant permission, nothing further to do
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // The intent targets the service's own class and play action, so commands reach
                // the running service instance.
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                startService(i);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist also checks that audioService is non-null, so the service
            // calls in this branch are guarded.
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the saved preference rather than the playlist field, so the
            // indicator and the stored mode stay in step even when no playlist has been built yet.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With ONE_TRACK saved,
            // a tap stores ALL_TRACKS and shows the repeating_all_songs toast.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            // Groups 1, 2 and 3 share one flow. When system settings are already writable it moves
            // straight to the storage-permission step; otherwise it first asks for write-settings
            // access. The number passed along later selects the RingtoneManager type and serves as
            // the permission request code.
            case 1: // Ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    saveWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // Notification Sound
                if (!notificationSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    saveWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3: // Alarm Sound
                if (!alarmSoundEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    saveWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4: // Share
                if (!shareEnabled) {
                    break;
                }
                // The share intent is started only when a playlist item was found; otherwise an
                // error toast explains why nothing opened.
                Intent i = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        String nowPlayingText = buildNowPlayingText(item2);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (i != null) {
                    startActivity(i);
                }
                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // Stored before showDialog(3) because onPrepareDialog for the progress
                        // dialog reads it to decide which fetch to start.
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 differ only in the autoplay flag: 11 asks for playback once caching
            // is done. Non-downloadable items and live streams are skipped. Without a bound cache
            // service the request goes as a DOWNLOAD intent, which also starts that service.
            case 11: // Track - Cache and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 12: // Track - Cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; no intent is sent when it is not
            // connected.
            case 13: // Track - Stop caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback at the selected position.
            case 14: // Play
                this.playTrackAt(position);
                break;
            case 15: // Play
                playTrackAt(position);
                break;
            // Pause and stop act only when the service is playing this playlist and the selected
            // row is its current track. Autoplay is switched off before the command is sent.
            case 16: // Stream - Pause
                if (audioService != null && playlist != null) {
                    boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isRunning) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stream - Stop
                if (audioService != null && playlist != null) {
                    boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isRunning) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the running track, the player is seeked to 0 and the cached progress is cleared;
            // for any other track only the stored progress is reset through the cache service. The
            // list is redrawn whenever either happened.
            case 18: // Stream - Reset
                if (audioService != null && playlist != null) {
                    boolean playTrack = false;
                    boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isRunning) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        playTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        playTrack = true;
                    }
                    if (playTrack) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting falls back to a DELETE intent to AudioCacheService when the service is not
            // bound.
            case 19: // Track - Delete cached content
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199695_activity_title);

        // The music controls are inflated into the stub's place. A null inflation result hides the
        // stub so no empty space is left.
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a click listener.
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

        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when adapter contents
        // change, which happens on every state broadcast.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        // Only an unset value of -1 is replaced, so a colour already assigned is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        final boolean restoring = (savedInstanceState != null);
        // This local shadows the field. It becomes true when the dialog was showing or a fetch was
        // in progress, and it drives the max-age choice below.
        boolean showingTrackInfo = false;

        if (restoring) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored only when one was saved, so the layout's default text stays
            // otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether we're using an expandable playlist and start it loading if necessary
        refreshPending = false;

        // When the manager is idle, the activity decides here how to get its playlist. While the
        // manager is busy it waits for the broadcast that the manager sends when it finishes.
        if (!Audio199695_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199695_track_types, R.array.Audio199695_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // With the track-info dialog involved the max age is 0; otherwise it is 24 * 60 *
                // 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the modes saved in preferences and this class as owner, and the list is
                // filled straight away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = "Audio199695/playlist_673933_627090_199695";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audio199695_track_files, R.array.Audio199695_track_titles, R.array.Audio199695_track_descriptions, R.array.Audio199695_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                this.refreshTrackList();
            }
        } else {
            // On a restore the flags came from the bundle, so they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio199695_track_types, R.array.Audio199695_track_files);
            }

            // If the manager is still expanding, the spinner is requested; it waits in
            // showProgressOnReady until the menu exists.
            if (Audio199695_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager receives the content ad container to fill.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Records the starting display rotation in lastRotation.
        WindowManager windowMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
        // metadata is fetched. Each is created once per id until removeDialog, while
        // onPrepareDialog runs every time it is shown.
        Dialog dialog;

        switch (id) {
            case 2: // Track info dialog
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or on cancel stops the dialog from being
                                // shown again after the next recreation.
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
            case 3: // Getting metadata
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the pending item
                // and removes the dialog, so the next request builds it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressOnReady) {
                showRefreshProgress();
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
        if (blinkController != null) {
            blinkController.stop();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                {
                    handled = true;
                    String nowPlayingText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.hasShareableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += item.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                    }

                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(i);
                }

                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The scroll position is saved before re-expanding so refreshTrackList can restore it
            // when the new list arrives.
            case R.id.refresh:
                handled = true;
                savePlaylistPosition();
                this.expandPlaylist();
                break;
            // The shuffle items leave handled false, so the superclass also receives them. The
            // repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        // No longer retaining instance
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title is shown as the track_has_no_title string
                        // rather than a blank line.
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
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // before layout the scroll view has no content height to scroll into.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == 3) {
            // For id 3 the fetch for pendingTrackItem starts. A live stream is fetched only when
            // isNewBadHtml allows it and is otherwise shown at once with empty info. An asset is
            // read through AssetInfoTask from an opened descriptor, and anything else goes to
            // RemoteInfoTask by URI. All three report through a listener that calls showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Start a task to load the stream info and present it once it's loaded
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                        @Override
                        public void onLoaded(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            // A non-empty playlist folder is prefixed: folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3". A null or empty folder uses the URI
                            // alone.
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + item.uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Start a task to load the track info and present it once it's loaded
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is removed through a post, after
                // preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update checked states
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOnOffItem = shuffleModeSubMenu.findItem(shuffleItemId);
                if (shuffleOnOffItem != null) {
                    shuffleOnOffItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeOffItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatModeOffItem != null) {
                    repeatModeOffItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio199695_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Dialog orientation state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewView != null) {
                    trackInfoScrollY = scrollViewView.getScrollY();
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

        // Action bar content
        outState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio199695_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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

        trackTitleView = null; // Looked up again on the next use
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Applies the toolbar swatch color to the music controls and recolors the control icons.
     *
     * @param swatchColor the swatch color, or -1 if none
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int themeAccentColor) {
        // A swatch of -1 means none was found, so the music controls keep their current background
        // and only the control colours are reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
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
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another playlist's playback leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        // Enum.valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException for a missing extra; either case ends handling.
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch(state) {
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // stops blinking with the time visible. The title is cleared unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing does a full sync, which also schedules progressUpdater, then
                        // shows the pause button and ends any blinking.
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused makes the current time blink until another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Preparing shows the new track's text and the pause button and resets the
                        // position display to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // The list is redrawn so rows reflect the new playback state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only once syncPlaybackUi has found the seek bar;
                    // onStop clears the reference.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A real text while the service is stopped is
                    // blanked, unless the title already reads no_track. Example: stopped service,
                    // title "Song", text "Next" gives an empty title.
                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the track title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Both result actions carry an optional message extra, which is shown as a long toast.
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
     * Applies the manager's results. Loaded and expanded playlists replace the activity's playlist
     * and its list. A missing saved playlist starts an expansion, and an expansion error removes
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update playlist variable and tracklist
                boolean isPlayed = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The saved modes are read from preferences and copied onto the loaded playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio199695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back through savePlaylist.
                    savePlaylist();

                    if (isPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncPlaybackUi();
                    // A paused service resumes the blinking that a fresh sync would not start.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved playlist is replaced by expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update playlist variable and tracklist
                boolean isPlayed = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio199695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; of the statuses, only
                    // ERROR_EXPANDING causes a visible change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                    }
                }
            }
        }

        /**
         * Carries the current track and state over from the service's playlist and hands the playlist to the service.
         */
        private void applyLoadedPlaylist(Playlist p) {
            if (audioService != null && p != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // At both call sites the playlist field already refers to p. When the
                    // service's playlist neither matches it nor is the same playlist, the method
                    // returns without handing p to the service.
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(p)) {
                            return;
                        }
                        // The service's index is kept only if its item is still the service's
                        // current item. Otherwise the current item is looked up in p, first as an
                        // item and then by URI. Example: the service is at index 4, but the item
                        // now sits at index 2 in p, so index 2 is used.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = p.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    trackIndex = p.indexOfUri(currentItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (p.isValidIndex(trackIndex)) {
                            p.setCurrentIndex(trackIndex);
                        }
                    }
                    // The service's playback state is copied so list rows can draw it.
                    p.playerState = audioService.getState();
                }
                audioService.setPlaylist(p);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether anything changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * from it.
         */
        Audio199695 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                final boolean cachingEnabled = CachePrefs.isCachingEnabled();
                final boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                final AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item so isSameTrack still receives an item.
                    AudioItem currentItem = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    String trackUri;
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        trackUri = item.uri;
                        boolean currentTrack = item.isSameTrack(currentItem);
                        if (cacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = cacheService.getItem(trackUri);
                            CacheItem.CacheState cacheState;
                            if (cacheItem.downloaded) {
                                // The file counts as present only when caching is enabled, the URI
                                // is non-empty and the file exists. With caching turned off, every
                                // entry marked downloaded is therefore marked not downloaded.
                                boolean fileExists = (cachingEnabled && !((cacheService == null || trackUri == null || trackUri.length() <= 0) || !(new File(cacheService.getFilePath(trackUri))).exists()));
                                if (!fileExists) {
                                    cacheService.setDownloaded(trackUri, false);
                                    changed = true;
                                }
                            }
                            cacheState = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream tracks are
                            // started. A PLAYING or STREAMING mark on any track that is not the
                            // current one of this playlist is reset to STOPPED.
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !currentTrack)) {
                                cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing, depending on
                        // isStreaming, or PAUSED while paused.
                        if (playingThisPlaylist && currentTrack) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (playerService.isPaused()) {
                                cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flags are checked against the
                    // files on disk.
                    String trackUri;
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        trackUri = item.uri;
                        if (cacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = cacheService.getItem(trackUri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = (cachingEnabled && !((cacheService == null || trackUri == null || trackUri.length() <= 0) || !(new File(cacheService.getFilePath(trackUri))).exists()));
                                if (!fileExists) {
                                    cacheService.setDownloaded(trackUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    /************************/
    /* Convenience Routines */
    /************************/

    /**
     * Colors the playback controls.
     * @param appColor the color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int appColor) {
        if (appColor == -1) {
            int playerStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (playerStyleId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, playerStyleId));
            }
        } else {
            this.activeColor = appColor;
        }
        // The inactive colour defaults to the active one and is replaced by the themed secondary
        // text colour when the toolbar theme attribute resolves. Play, pause, prev, next, title
        // and times use the active colour; shuffle and repeat start inactive until their
        // indicators are updated.
        this.inactiveColor = this.activeColor;
        final int appearanceStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (appearanceStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, appearanceStyle), activeColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastString) {
        // Sets the mode on the activity's playlist and on the service's playlist, reshuffling
        // where SHUFFLE is chosen, then updates the indicator, persists the mode and optionally
        // shows a toast.
        Playlist mainPlaylist = playlist;
        if (mainPlaylist != null) {
            mainPlaylist.shuffleMode = newMode;

            // Now generate a new shuffled order if needed
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                mainPlaylist.shuffle();
            }
        }
        // The service's playlist is reshuffled only when its order differs from the activity's
        // playlist, or when the activity has none; when both hold the same list it is not shuffled
        // twice.
        Playlist backgroundPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = newMode;

            // Now generate a new shuffled order if needed
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (mainPlaylist == null ? true : !backgroundPlaylist.hasSameOrder(mainPlaylist))) {
                backgroundPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        // commit writes synchronously, so a loadShuffleMode call straight after reads the new
        // value. The same preferences file holds REPEAT_MODE.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint; SHUFFLE
        // keeps the current drawable and only tints it active.
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loadMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Load last-saved shuffle mode from shared prefs
            loadMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // These fallbacks are reached only when getSharedPreferences returned null.
        if (loadMode == null) {
            if (playlist != null) {
                loadMode = playlist.shuffleMode;
            } else if (audioService != null) {
                loadMode = audioService.getShuffleMode();
            } else {
                loadMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadMode;
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastString) {
        // The new mode goes to the service, then to the activity's playlist, then to the indicator
        // and the REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
        if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
        // differ only in tint, active for ALL_TRACKS and inactive for OFF.
        ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ThemeUtils.resolveColor(this,  R.attr.colorPrimary));
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loadMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for
            // an unknown stored name.
            loadMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (loadMode == null) {
            if (playlist != null) {
                loadMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadMode = audioService.getRepeatMode();
            } else {
                loadMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadMode;
    }

    private void expandPlaylist() {
        // Gives the manager an empty playlist built with this activity's cache key, modes and
        // owner as its current playlist, then starts an EXPAND request. The request names the four
        // resource arrays and the JSON file that loadPlaylistWithMaxAge reads, and asks for a save
        // once expansion is done. The spinner runs until the EXPANDED or error broadcast, or until
        // onStop.
        Intent i = new Intent("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199695_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.cacheKey = "Audio199695/playlist_673933_627090_199695";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio199695_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199695_track_files);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199695_track_titles);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199695_track_descriptions);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199695_track_types);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199695_playlist.json");
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    private void loadPlaylistWithMaxAge(final long maxAge) {
        // The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
        // fall back to expandPlaylist.
        Intent i = new Intent("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.action.LOAD", null, this, Audio199695_PlaylistManager.class);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199695_playlist.json");
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void showRefreshProgress() {
        // Without a refresh item the request is only remembered; onCreateOptionsMenu shows the
        // spinner later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgressOnReady = false;
        } else {
            this.showProgressOnReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.showProgressOnReady = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the AudioService.
     */
    private void syncPlaybackUi() {
        // Looks up the seek bar again on every call. The bar is enabled only while the service is
        // playing this playlist. A position or duration of -1 shows "0:00", and progressUpdater is
        // scheduled only while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was dropped, as happens
                    // after playTrackAt or onStop, so text set by broadcasts is not overwritten on
                    // every sync.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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

    private void savePlaylist() {
        // The playlist is handed over through Audio199695_PlaylistManager.setCurrentPlaylist
        // rather than as an intent extra, and the intent carries only the file name.
        Intent i = new Intent("com.mivorio.dev627090.app673933.Audio199695.PlaylistManager.action.SAVE", null, this, Audio199695_PlaylistManager.class);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199695_playlist.json");
        Audio199695_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Refreshes the seek bar and time from the service and schedules itself again after 1000 ms
     * while the service is still playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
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
    };

    private void setCurrentTimeText(String timeString) {
        // The view is looked up once and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI gives false. Otherwise the result is true for any URI other than the stored
        // one: with lastBadHtml "x", "y" gives true and "x" gives false.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /***********/
    /* Helpers */
    /***********/

    private void setTrackAs(int position, int ringtoneType) {
        // Requires mounted external storage, a valid position and a non-stream item. A ringtone
        // also needs telephony, while notification and alarm sounds do not. The item, the playlist
        // folder and the RingtoneManager type go to SetRingtoneService, whose result comes back
        // through SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(Audio199695.this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(Audio199695.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio199695.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio199695.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio199695.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseButtons(boolean trackPlaying) {
        // Pause is visible only when a track is playing and the service is playing this playlist;
        // otherwise play is visible. Exactly one of the two is shown.
        boolean isPaused = true;
        if (trackPlaying) {
            if (isPlayingThisPlaylist()) {
                isPaused = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPaused) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPaused) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /*********************/
    /* TrackInfo Methods */
    /*********************/

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
        // when it is shareable, and wraps the result in listening_to. Example: title "Song", album
        // "Album", no artist, year "Y" gives "Song (Album, Y)". With no title, the URI alone is
        // used; a null item wraps "".
        String trackText = "";
        if (item != null) {
            final String albumString = item.album;
            final String artistString = item.artist;
            final String yearString = item.year;

            final String title = item.title;
            if (title != null && title.length() > 0) {
                trackText = title;
                final boolean hasAlbum = (albumString != null && albumString.length() > 0);
                final boolean hasArtist = (artistString != null && artistString.length() > 0);
                final boolean hasYear = (yearString != null && yearString.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += albumString;
                        if (hasArtist) {
                            trackText += ", " + artistString;
                        }
                        if (hasYear) {
                            trackText += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        trackText += artistString;
                        if (hasYear) {
                            trackText += ", " + yearString;
                        }
                    } else if (hasYear) {
                        trackText +=  yearString;
                    }
                    trackText += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                final String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        String listeningToText = getString(R.string.listening_to, trackText);
        return listeningToText;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        // The task and pending item are cleared at once. The UI work is posted: it removes the
        // progress dialog, fills the trackInfo fields and shows dialog 2.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The check compares by reference with ShoutcastInfo.empty(). A non-empty
                    // stream title follows the item title after two line separators: "Radio" and
                    // "Now" give "Radio", a blank line, then "Now".
                    if (si != null && si != ShoutcastInfo.empty()) {
                        String title = null;
                        String EOL = System.getProperty("line.separator");
                        String streamTitle = si.getSongTitle();
                        if (streamTitle.length() > 0) {
                            title = item.title + EOL + EOL + streamTitle;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // A status of 0 reads as offline and anything else as online; listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        String siStatus = si.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String siInfo = siStatus + EOL +
                                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, si.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, si.bitrate);
                        trackInfoShoutcast = siInfo;
                    } else {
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
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /****************************/
    /* Accessibility Assistance */
    /****************************/

    /**
     * Shows a short toast, reusing a single Toast instance.
     *
     * @param toastString
     */
    private void showToast(String toastString) {
        // One Toast instance is reused, so repeated mode toggles update one toast instead of
        // creating a new one each time.
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /******************/
    /* Permission Gate */
    /******************/

    private boolean canWriteSettings() {
        // Before Marshmallow no runtime permission is needed
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(final int permissionType, final int position) {
        // Step one of setting a sound. The action is remembered and a confirmation is shown; OK
        // opens the system write-settings screen for this package with request code 50, answered
        // in onActivityResult, while Cancel or Back clears the pending action.
        this.pendingPermissionType = permissionType;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ok: launch permission request
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceled by back: cancel action
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        });
    }

    private void saveWithPermission(final int permissionType, final int position) {
        // Step two. Without storage permission, the permission is requested with the permission
        // type as request code, after a rationale dialog when the system asks for one. With
        // permission already granted, the sound is set at once and the pending values are cleared.
        this.pendingPermissionType = permissionType;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio199695.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled by back: cancel action
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                case 1:
                    this.setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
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

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // cancelListener covers dismissal by Back.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager telepManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telepManager == null || telepManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*********************/
    /* Playlist Services */
    /*********************/

    private void savePlaylistPosition() {
        // Stores the first fully visible row, with -1 (no such row) becoming 0, in this activity's
        // private preferences. The playlist's player state name and current index are stored as
        // well, when a playlist exists.
        if (trackLayoutManager != null) {
            int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrackIndex);
                }
                editor.commit();
            }
        }
    }

    private void refreshTrackList() {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist. The saved list position is then restored.
        if (trackList != null) {
            RecyclerView.Adapter listAdapter = trackList.getAdapter();
            if (listAdapter == null) {
                listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199695);
                trackList.setAdapter(listAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) listAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set list position
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listPosition = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listPosition);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on another playlist; a service paused on this playlist or playing is left alone. The
            // flag is cleared only when both a playlist and a service exist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isPlayed) {
                        playTrackAt(0);
                    }
                }
                refreshPending = false;
            }
        }
    }

    private void playTrackAt(int position) {
        // The playlist cursor moves even when nothing can be played, so the list highlight follows
        // the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem it = null;
        if (adapter != null) {
            it = (AudioItem) adapter.getItem(position);
        }
        // Playback needs both an adapter item and a service reference. The service gets this
        // playlist with autoplay off and a play intent for the position. If the connection was
        // lost, the same intent is used to bind again; otherwise the UI is synced right away.
        if (it != null  && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
            startService(i);
            // Dropping the cached title view makes the next syncPlaybackUi write the new track's
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both references exist and the service's playlist is the same playlist as
        // this activity's.
        return  (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    ///////////////
    /* Service Connection and Sync */
    ///////////////

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The UI is synced and blinking
            // resumes if the service is paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Take over the service's playlist if it matches ours, otherwise hand ours to the service without starting playback
            if (playlist != null && audioService != null) {
                // When the service already has a non-empty playlist that is the same as ours, the
                // activity takes over the service's instance so both share one object. Otherwise
                // the activity's playlist is handed to the service with autoplay off.
                Playlist serviceRunningPlaylist = audioService.getPlaylist();
                if (serviceRunningPlaylist != null && serviceRunningPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(serviceRunningPlaylist)) {
                        playlist = serviceRunningPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceRunningPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, "Audio199695_cache.dat" is passed to playItem and a fresh
            // CacheSyncTask reconciles the cache records with the playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.playItem("Audio199695_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199695.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheLoader is dropped together with the bound flag.
            cacheLoader = null;
        }
    };

    ///////////////////////
    /* Blinker Functions */
    ///////////////////////

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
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

}
