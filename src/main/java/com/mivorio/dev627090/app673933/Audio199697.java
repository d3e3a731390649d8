/*
 * Shows a playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Audio199697_PlaylistManager, whose results arrive as broadcasts. onStart binds both services and
 * registers three receivers, and onStop unbinds and unregisters them, so service fields may be
 * null whenever a method runs. Shuffle and repeat modes are stored in shared preferences and
 * copied onto both the local and the service playlist. Ringtone actions first pass a
 * settings-write and storage permission chain.
 */
package com.mivorio.dev627090.app673933;

import android.content.pm.PackageManager;
import android.text.format.DateUtils;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Activity that is its own click listener for the player buttons, its adapter's row-click listener
 * and its adapter's context-menu builder. The adapter is created in refreshList with this instance
 * passed for all three listener roles, and the context menu entries it builds are decoded again in
 * onContextItemSelected.
 */
public class Audio199697 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentNavigator parentNavigator = new ParentNavigator();
    /**
     * Background colour taken from the toolbar swatch; it is only stored when onToolbarSwatchReady
     * receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Reference obtained from the binder in onServiceConnected and cleared in onDestroy; it stays
     * null until the first connection arrives, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True between a cache service connection and its disconnect or onStop; onStart binds only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver managerReceiver;
    /**
     * Background reconciliation of cache entries, started once the cache service has loaded its
     * cache file and cancelled in onStop.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Track info dialog content inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied after layout
     * by onPrepareDialog; each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of the info dialog; each section (heading, line and
     * text) is shown only when its string is non-null and non-empty, so setting a field to ""
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable so a recreated activity can tell a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Whichever fetch task is running for the info dialog, kept so cancelling the progress dialog
     * or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewHtml to decide whether fresh stream metadata
     * must be fetched; it is carried through the saved instance state.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes from the playlist manager's load and expand services rather
     * than being built in place; it gates saving in onStop and reloading in onRestart.
     */
    private boolean expandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view becomes a spinner; null when the menu has not been built
     * or the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * apply it once the refresh item is available.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; it may be a different object from the service's playlist, and
     * isPlayingPlaylist decides whether the two describe the same list.
     */
    private Playlist currentPlaylist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name id has not been looked up yet; onCreate resolves it once and the share
     * fallbacks use it.
     */
    int appId = -1;
    /**
     * pendingPermission holds the ringtone action (1, 2 or 3), also used as the permission request
     * code, and pendingType holds the track position from the context menu; -1 in both means no
     * request is pending.
     */
    private int pendingPermission = -1;
    private int pendingType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable toast, so a new message replaces the shown one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder colours used until applyColors derives the real active and inactive colours from
     * the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested stops onStart from
     * binding a second time before the first connection arrives; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags that decide which context and options menu entries are offered; they are never changed
     * in this class, so every entry stays enabled.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the main thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to the playback service; on connect it decides whether the activity adopts the
     * service's playlist or hands its own playlist to the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service, which becomes the activity's
            // handle for every playback command.
            Audio199697.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio199697.this.serviceBound = true;
            // The seek bar needs the service for duration and position, so it is set up only once
            // the service is known.
            Audio199697.this.setupSeekBar();
            // A paused service must not leave the time label blinking from an earlier state.
            if (Audio199697.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio199697.this.stopBlinking();
            }
            // Both playlists must exist; a service with a non-empty playlist keeps it and the
            // activity adopts it only when it is the same list, otherwise the activity's list is
            // pushed to the service.
            if (Audio199697.this.currentPlaylist != null && Audio199697.this.audioService != null) {
                Playlist playlist = Audio199697.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's instance makes the list and the service share one
                    // object, so current index, order and state stay in step.
                    if (Audio199697.this.currentPlaylist.isSamePlaylist(playlist)) {
                        Audio199697.this.currentPlaylist = playlist;
                        // A start position of 0 with auto play off makes the handover only
                        // register the playlist without starting playback.
                        Audio199697.this.audioService.startPosition = 0;
                        Audio199697.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio199697.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's playlist
                    // so the play buttons have something to act on.
                    Audio199697.this.audioService.setPlaylist(Audio199697.this.currentPlaylist);
                    Audio199697.this.audioService.startPosition = 0;
                    Audio199697.this.audioService.setAutoPlay(false);
                }
                // A pending automatic start is honoured here when the service connects after the
                // list was ready; playTrackAt(0) starts the first track.
                if (Audio199697.this.needsRefresh) {
                    Audio199697.this.playTrackAt(0);
                    Audio199697.this.needsRefresh = false;
                }
            }
            // Indicators read the persisted modes, so they are refreshed now that the service
            // could supply fallbacks.
            Audio199697.this.updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio199697.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it loads this screen's cache file and then
     * starts the background reconciliation of entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio199697.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio199697.this.cacheBound = true;
            Audio199697.this.cacheService.loadCache("Audio199697_cache.dat");
            // The check runs after loadCache so it compares the playlist against the freshly
            // loaded cache entries.
            Audio199697.this.cacheCheckTask = new CacheCheckTask(Audio199697.this);
            Audio199697.this.cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio199697.this.cacheBound = false;
            // Dropping the loader with the connection keeps it from outliving the service it was
            // made for.
            Audio199697.this.cacheLoader = null;
        }
    };
    // Toggles the current time label on every tick so it blinks.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the label has been looked up are ignored without flipping
            // the state.
            if (Audio199697.this.currentTimeView != null) {
                if (Audio199697.this.blinkOn) {
                    Audio199697.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio199697.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio199697.this.blinkOn = !Audio199697.this.blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time label once a second while the service is playing; it reschedules
     * itself only while isPlaying stays true, and setupSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio199697.this.audioService != null) {
                if (Audio199697.this.seekBar != null) {
                    int pos = Audio199697.this.audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar still receives -1
                    // and the label shows 0:00.
                    if (pos != -1) {
                        Audio199697.this.seekBar.setProgress(pos);
                        Audio199697.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio199697.this.seekBar.setProgress(pos);
                        Audio199697.this.setCurrentTime("0:00");
                    }
                    if (Audio199697.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the update to that view; when playback
                        // stops the chain ends until the next setupSeekBar.
                        Audio199697.this.seekBar.postDelayed(Audio199697.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. With title "Song", artist "A", no album and year
     * "1999" the inner text is "Song (A, 1999)"; a shareable uri is then appended after a space.
     * Without a title the uri alone is used, or "" when that is empty too, and the result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackText;
        if (item != null) {
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present,
                // so a bare title stays unbracketed.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder str = new StringBuilder(trackText + " (");
                    if (hasArtist) {
                        str.append(artist);
                        if (hasAlbum) {
                            str.append(", ").append(album);
                        }
                        if (hasYear) {
                            str.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        str.append(album);
                        if (hasYear) {
                            str.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        str.append(year);
                    }
                    str.append(")");
                    trackText = str.toString();
                }
                // A shareable uri is appended even when the bracket was added, separated by one
                // space.
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                } else {
                    trackText = "";
                }
            }
        } else {
            trackText = "";
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Final step of the ringtone permission chain: action 1, 2 or 3 becomes setRingtone type 1, 2
     * or 4 once storage write access is held. When access is missing the system request uses the
     * action as request code so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(int action, int type) {
        pendingPermission = action;
        pendingType = type;
        // Storage permission is checked first; only a missing grant leads to a rationale dialog or
        // a system request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says an explanation should be
            // shown; otherwise the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; cancelling or any
                            // other button clears the pending request so a later result cannot act
                            // on stale values.
                            case -2:
                                Audio199697.this.pendingPermission = -1;
                                Audio199697.this.pendingType = -1;
                                break;
                            case -1:
                                // The request code is the stored action, which
                                // onRequestPermissionsResult turns back into a ringtone type.
                                ActivityCompat.requestPermissions(Audio199697.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio199697.this.pendingPermission);
                                break;
                            default:
                                Audio199697.this.pendingPermission = -1;
                                Audio199697.this.pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio199697.this.pendingPermission = -1;
                        Audio199697.this.pendingType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            }
        } else {
            // With the permission already granted the ringtone is set at once and the pending
            // values are cleared afterwards.
            switch (action) {
                case 1:
                    setRingtone(type, 1);
                    break;
                case 2:
                    setRingtone(type, 2);
                    break;
                case 3:
                    setRingtone(type, 4);
                    break;
                default:
                    break;
            }
            pendingPermission = -1;
            pendingType = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // After the settings screen returns, the chain continues to the storage permission
            // only if writing settings is now allowed and a request is still pending; otherwise
            // the request is dropped.
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingType != -1) {
                    requestStoragePermission(pendingPermission, pendingType);
                }
            } else {
                pendingPermission = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMilliSecs travels
     * with the request, and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.LOAD", null, this, Audio199697_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199697_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the info dialog fields for a stream item. For a non-empty stream info the title
     * becomes the item title, a blank line and the song title, for example "Radio" then an empty
     * line then "Tune", plus a status block; otherwise only the item title is used and the stream
     * section stays hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // ShoutcastInfo.empty() is compared by reference, so passing that shared instance selects
        // the plain-title branch.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // The status block lists online or offline (status other than 0 means online), current
            // and unique listeners, peak, maximum and bitrate, one per line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Stream metadata has no artist, album or year, so those sections are cleared and hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata callback, which may run off the main thread, so the dialog work is
     * posted to the handler. The task and item are cleared first so the fetch no longer counts as
     * in progress.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so it is rebuilt next
                    // time and onPrepareDialog starts a new fetch.
                    Audio199697.this.removeDialog(3);
                    Audio199697.this.setTrackInfo(item, info);
                    Audio199697.this.trackInfoScrollY = 0;
                    Audio199697.this.showingTrackInfo = true;
                    Audio199697.this.showDialog(2);
                    Audio199697.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri never counts as new, and neither does one equal to lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service maps the url to.
     */
    private boolean isCachedFile(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Starts playback of one row: it sets the local current index, hands the whole playlist to the
     * service and sends the play action with the index as TRACK_INDEX. Nothing is sent when there
     * is no adapter, no item at that position or no service.
     */
    private void playTrackAt(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next setupSeekBar set the title again from
            // the service's now-playing text.
            this.titleView = null;
            // If the service is not bound the same intent is used to bind, and the connection
            // callback later sets up the seek bar; otherwise the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, repaints the indicator, stores the mode and
     * optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String reportText) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from the local one; if
            // both are the same object the local shuffle already covered it, so it is not shuffled
            // twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !playlist.hasSameOrder(this.currentPlaylist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The stored mode name is what getShuffleMode reads back first, so it survives restarts;
        // commit writes it synchronously.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the indicator button shows a toast.
        if (reportText != null && reportText.length() > 0) {
            showToast(reportText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the plain icon in the inactive colour; SHUFFLE only
     * recolours and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the inactive colour; ONE_TRACK swaps to the
     * repeat-one icon and ALL_TRACKS keeps the repeat icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the persisted modes returned by getShuffleMode and getRepeatMode.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the repeat mode on the service and the local playlist, repaints the indicator and
     * stores the mode name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String reportText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (reportText != null && reportText.length() > 0) {
            showToast(reportText);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it tells them apart by the which argument;
     * the cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when force is true and the service is playing this activity's
     * playlist; in every other case the play button is shown. The buttons are looked up once and
     * cached.
     */
    private void updateControls(boolean force) {
        boolean usePlayer;
        if (force && isPlayingPlaylist()) {
            usePlayer = true;
        } else {
            usePlayer = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (usePlayer) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (usePlayer) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the ringtone chain on systems that guard settings writes: it stores the
     * request, and on OK opens the system page for this package with request code 50, which
     * onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int action, int type) {
        this.pendingPermission = action;
        this.pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio199697.this.pendingPermission = -1;
                        Audio199697.this.pendingType = -1;
                        break;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        Audio199697.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio199697.this.pendingPermission = -1;
                        Audio199697.this.pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio199697.this.pendingPermission = -1;
                Audio199697.this.pendingType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. If
     * the service's playlist neither matches the current one nor is the same list as the new one,
     * it returns early and leaves the service alone.
     */
    private void syncPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(this.currentPlaylist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it points at the item
                    // the service reports as current; otherwise the current item is looked up in
                    // the new playlist.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                // A search by item that fails falls back to a search by uri, so a
                                // rebuilt item with the same address still matches.
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reports the same state as the
                // one it replaces.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the active colour from accentColor, or from the toolbar theme's text colour when it
     * is -1, and the inactive colour as the theme's secondary text colour for that active colour.
     * Without a toolbar theme the inactive colour equals the active one.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        // Play, pause, previous, next and the time and title labels use the active colour; the
        // shuffle and repeat indicators start inactive until their update methods recolour them.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the item at index; type is 1 for ringtone, 2 for notification
     * and 4 for alarm, as getTypeLabel shows. Missing external storage, playlist or item, live
     * streams, and ringtones on devices without telephony all end in a toast instead.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item = this.currentPlaylist.isValidIndex(index) ? this.currentPlaylist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the type go to the service; its reply
                        // is shown by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 there is no per-app settings permission, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having a phone; otherwise phone type 0, which is
     * PHONE_TYPE_NONE, marks a device without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager phone = (TelephonyManager) getSystemService("phone");
        return phone == null || phone.getPhoneType() != 0;
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value throws, so callers must pass a mapped type
     * rather than a raw action.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Without a menu yet the request is remembered in startProgressOnReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressOnReady = false;
        } else {
            this.startProgressOnReady = true;
        }
    }

    /**
     * The remembered request is cleared too, so a later menu build does not bring back a finished
     * spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressOnReady = false;
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays. The builder's
     * playlist is set on the manager before the service starts, and the spinner stays until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199697_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio199697/playlist_673933_627090_199697";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio199697_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylist.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199697_track_files);
        expandPlaylist.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199697_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199697_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199697_track_types);
        expandPlaylist.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199697_playlist.json");
        // The manager saves the expanded playlist itself, which is why the expanded-broadcast
        // handler does not call savePlaylistState.
        expandPlaylist.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        showRefreshProgress();
    }

    /**
     * Blinking needs the time label to have been found, so it starts only after a setCurrentTime
     * or an earlier lookup; the label is made visible at the start.
     */
    private void startBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Looks the seek bar up again each time, because onStop clears it. It is disabled unless the
     * service is playing this activity's playlist; otherwise it gets the track's duration and
     * position, starts the once-a-second updater while playing, and syncs the play and pause
     * buttons.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // Without a loaded track the bar is enabled but left at 0, with no duration or times
            // set.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is set only when the cached title view is missing, which is the case
                // after onStop or playTrackAt cleared it.
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of -1 means unknown and shows as 0:00.
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the label
                    // follows the thumb either way.
                    if (fromUser && Audio199697.this.audioService != null) {
                        if (Audio199697.this.isPlayingPlaylist()) {
                            Audio199697.this.audioService.seekTo(progress);
                        }
                        Audio199697.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Stopped playback returns the bar and label to zero; the bar is looked up if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks the manager service to save the current playlist to the playlist file; the playlist is
     * set on the manager before the service starts, because that is where the manager reads it
     * from.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.action.SAVE", null, this, Audio199697_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199697_playlist.json");
        Audio199697_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(saveIntent);
    }

    /**
     * The label is looked up once and cached; setCurrentTime does nothing when the layout has no
     * such view.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * The title view is cached until onStop or playTrackAt clears it, which makes setupSeekBar
     * fetch the title again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row, where -1 (no row fully visible) becomes 0, plus the
     * playlist's player state and current track, in this activity's private preferences;
     * refreshList scrolls back to that row.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist is the
     * same list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A missing key yields the OFF name, so whenever preferences can be read the stored mode wins;
     * the playlist, service and OFF fallbacks apply only when getSharedPreferences returns null.
     * valueOf throws for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.currentPlaylist != null) {
            return this.currentPlaylist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.currentPlaylist != null) {
            return this.currentPlaylist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Creates the adapter on the first call and later just swaps in the current playlist, restores
     * the saved scroll row, and honours a pending automatic start when the service is stopped, or
     * paused on a different list.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio199697));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsRefresh && this.currentPlaylist != null && this.audioService != null) {
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                // A service paused on this same list is left alone, so returning to the screen
                // does not restart a paused track.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                this.needsRefresh = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds the row menu; each entry's group id encodes the action and its item id carries the
     * row position, which onContextItemSelected decodes. The info entry is offered only for a real
     * item, and download entries only for downloadable items while the cache service is bound.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && this.cacheService != null) {
                CacheItem.CacheState state = this.cacheService.getStatus(item.uri);
                // A queued or running download offers cancel, a cached item offers delete, and
                // anything else offers download and prefetch.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (this.cacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(11, position, 0, R.string.audio_context_menu_prefetch);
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
     * Parent activity class names come from a string array resource.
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
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the player buttons by view id; each command is sent to the service as a
     * started-service intent using the action names the service reports.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // The service gets the playlist before play, so it plays this list even if
                        // it held another one; the track index is the list's current index or 0.
                        this.audioService.setPlaylist(this.currentPlaylist);
                        this.audioService.startPosition = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    // When the service is on this list it moves tracks itself; otherwise only the
                    // local cursor moves and the rows are redrawn to show it.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.currentPlaylist != null) {
                        this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    // The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // a toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Decodes row menu choices: the group id picks the action and the item id is the row position.
     * Unhandled groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set ringtone, notification or alarm sound; when settings cannot be
            // written the settings page comes first and the storage step resumes from
            // onActivityResult.
            case 1:
                if (this.showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    Intent shareIntent;
                    if (this.currentPlaylist != null) {
                        AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                // A blank share text falls back to the listening_to sentence with
                                // the app name.
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            case 6:
                // Storing the item before showDialog(3) is what lets onPrepareDialog start the
                // fetch for it.
                if (this.currentPlaylist != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Prefetch: the third argument is true, matching the AUTOPLAY extra of the intent used
            // when the cache service is not bound.
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true);
                            break;
                        }
                        // Without a bound cache service the download is requested through a
                        // started-service intent instead.
                        Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;
            // Plain download: same as prefetch but with auto play off.
            case 12:
                if (this.currentPlaylist != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; there is no intent fallback.
                if (this.currentPlaylist != null && this.cacheService != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(itemId);
                break;
            case 15:
                playTrackAt(itemId);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing, so other rows cannot pause unrelated playback.
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Restart: for the current playing row it seeks to 0, and in every case with a
                // bound cache service it resets the stored progress for that uri to 0; rows are
                // redrawn only when something changed.
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean changed;
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service if present, otherwise a DELETE intent.
            case 19:
                if (this.currentPlaylist != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the player controls, wires the buttons and the list, restores dialog and status
     * state from a saved bundle, and then either starts a playlist load, builds the playlist
     * directly or waits for the manager that is already working.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199697_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog being shown or an info fetch in progress counts as restoring track info,
            // which changes the load request below.
            restoringTrackInfo = this.showingTrackInfo || this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.needsRefresh = false;
        if (!Audio199697_PlaylistManager.isLoadingOrExpanding(this)) {
            this.expandable = Playlist.isExpandable(this, R.array.Audio199697_track_types, R.array.Audio199697_track_files);
            if (this.expandable) {
                this.needRefreshAction = true;
                // Normally a saved playlist up to one day old is requested; while track info is
                // being restored 0 is passed instead of a day.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown without any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio199697/playlist_673933_627090_199697";
                builder = builder.addTracks(this, R.array.Audio199697_track_files, R.array.Audio199697_track_titles, R.array.Audio199697_track_descriptions, R.array.Audio199697_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // When the manager is already busy the result will come by broadcast; a fresh start
            // still computes whether the playlist is expandable, and an expansion in progress
            // shows the spinner.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.expandable = Playlist.isExpandable(this, R.array.Audio199697_track_types, R.array.Audio199697_track_files);
            }
            if (Audio199697_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so hardware volume keys adjust media volume on
        // this screen.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyColors for theme-derived colours until the toolbar swatch supplies one.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the track info view and clears showingTrackInfo on OK or cancel; dialog 3 is
     * an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio199697.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio199697.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the progress dialog so the next showDialog(3)
                        // rebuilds it and onPrepareDialog starts a fresh fetch.
                        if (Audio199697.this.trackInfoTask != null) {
                            Audio199697.this.trackInfoTask.cancel(true);
                            Audio199697.this.trackInfoTask = null;
                            Audio199697.this.trackInfoItem = null;
                            Audio199697.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS); refresh is kept only for
     * expandable playlists, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer and cancels any info fetch so neither acts on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, unless it is the no_track string, followed by
     * a shareable uri; with no track it describes the local current item, and with nothing at all
     * it uses the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding so refreshList can scroll back to it
                // afterwards.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode change the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a local playlist exists; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers the scroll row and playback state whenever the screen leaves the
        // foreground.
        savePosition();
        this.retaining = false;
    }

    /**
     * For dialog 2 it copies the stored strings into the view, hiding every section whose text is
     * empty. For dialog 3 it starts the right fetch for trackInfoItem: stream metadata for live
     * streams, file tags for assets, remote info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title string instead
                    // of being hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View sectionHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View sectionLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be applied; it is only restored when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio199697.this.trackInfoScrollY);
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
            // The fetch callbacks capture this local copy, so later changes to the field do not
            // affect which item is shown.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Metadata is fetched only for a uri that differs from lastHtml; otherwise the
                    // dialog opens with empty stream info and only the title.
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        MetadataFetchTask.LoadListener metadataListener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public final void onLoaded(ShoutcastInfo info) {
                                Audio199697.this.showTrackInfo(audioItem, info);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // The listener may be called off the main thread, so the task and item
                            // are cleared at once and the dialog work is posted.
                            Audio199697.this.trackInfoTask = null;
                            Audio199697.this.trackInfoItem = null;
                            if (Audio199697.this.handler != null) {
                                Audio199697.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio199697.this.removeDialog(3);
                                        // A null result still opens the dialog with the item title
                                        // and empty sections.
                                        if (info != null) {
                                            Audio199697.this.trackInfoTitle = info.title;
                                            Audio199697.this.trackInfoAlbum = info.album;
                                            Audio199697.this.trackInfoArtist = info.artist;
                                            Audio199697.this.trackInfoYear = info.year;
                                            Audio199697.this.trackInfoDescription = info.description;
                                        } else {
                                            Audio199697.this.trackInfoTitle = audioItem.title;
                                            Audio199697.this.trackInfoAlbum = "";
                                            Audio199697.this.trackInfoArtist = "";
                                            Audio199697.this.trackInfoYear = "";
                                            Audio199697.this.trackInfoDescription = "";
                                        }
                                        Audio199697.this.trackInfoShoutcast = "";
                                        Audio199697.this.trackInfoScrollY = 0;
                                        Audio199697.this.showingTrackInfo = true;
                                        Audio199697.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            // The asset path joins the playlist folder and the file name, so
                            // folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses the file name alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd can throw IOException, in which case the dialog opens with
                            // the item's title and description instead of tag data.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio199697.this.removeDialog(3);
                                        Audio199697.this.trackInfoTitle = audioItem.title;
                                        Audio199697.this.trackInfoAlbum = "";
                                        Audio199697.this.trackInfoArtist = "";
                                        Audio199697.this.trackInfoYear = "";
                                        Audio199697.this.trackInfoShoutcast = "";
                                        Audio199697.this.trackInfoDescription = audioItem.description;
                                        Audio199697.this.trackInfoScrollY = 0;
                                        Audio199697.this.showingTrackInfo = true;
                                        Audio199697.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio199697.this.removeDialog(3);
                        Audio199697.this.setTrackInfo(AudioItem.empty(), null);
                        Audio199697.this.showingTrackInfo = true;
                        Audio199697.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                switch (getRepeatMode()) {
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
                MenuItem menuItem = repeatMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the actions set by requestStoragePermission and map to ringtone
     * types 1, 2 and 4; pendingType holds the row position. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingType = -1;
    }

    /**
     * Only expandable playlists are refreshed when the user comes back: an expanded one is
     * expanded again and a saved one is reloaded with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.expandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio199697_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated with retained state; onPause resets it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the last stored value is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.expandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the cache service and, once per start, the playback service with a START intent;
     * registers the playback, ringtone and playlist manager receivers if not registered yet, then
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stays true until onStop, so a connection still on its way is not bound
        // twice.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent service = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.managerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            this.managerReceiver = new PlaylistManagerReceiver();
            if (this.managerReceiver != null) {
                registerReceiver(this.managerReceiver, managerFilter);
            }
        }
        setupSeekBar();
    }

    /**
     * Undoes onStart: unbinds both services, saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache check, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.expandable && !Audio199697_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.managerReceiver != null) {
            unregisterReceiver(this.managerReceiver);
            this.managerReceiver = null;
        }
        // The title view and seek bar are dropped so the next start looks them up again and sets
        // them from the service.
        this.titleView = null;
        this.seekBar = null;
        // Any spinner is cleared because the broadcast that would hide it can no longer be
        // received.
        hideRefreshProgress();
    }

    /**
     * -1 means no background colour was found; the foreground colour, possibly -1, is always
     * passed to applyColors, which treats -1 as a request for theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the MESSAGE extra as a long toast for both the success and the error broadcast; a
     * broadcast without a message shows nothing.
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
     * Handles playlist manager results: loaded and expanded playlists replace the local one, a
     * missing saved playlist triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before currentPlaylist is replaced, so the comparison is with
                // the old list; a service playing another list keeps it, while a service with no
                // playlist stays eligible.
                if (Audio199697.this.audioService == null
                        || Audio199697.this.audioService.getPlaylist() != null && !Audio199697.this.audioService.getPlaylist().isSamePlaylist(Audio199697.this.currentPlaylist)) {
                    syncService = false;
                }
                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio199697.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio199697.this.getShuffleMode();
                Playlist playlist = Audio199697_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio199697.this.currentPlaylist = playlist;
                    Audio199697.this.currentPlaylist.repeatMode = repeatMode;
                    Audio199697.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio199697.this.syncPlaylist(Audio199697.this.currentPlaylist);
                    Audio199697.this.refreshList();
                    Audio199697.this.updateIndicators();
                    // The freshly loaded playlist is saved straight back through the manager.
                    Audio199697.this.savePlaylistState();
                    if (syncService) {
                        Audio199697.this.audioService.setPlaylist(Audio199697.this.currentPlaylist);
                        Audio199697.this.audioService.startPosition = 0;
                    }
                    // The seek bar is redone for the new list, and a service paused on this list
                    // stops the label blinking.
                    Audio199697.this.setupSeekBar();
                    if (Audio199697.this.audioService != null && Audio199697.this.isPlayingPlaylist()
                            && Audio199697.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio199697.this.stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                Audio199697.this.expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio199697.this.audioService == null
                        || Audio199697.this.audioService.getPlaylist() != null && !Audio199697.this.audioService.getPlaylist().isSamePlaylist(Audio199697.this.currentPlaylist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio199697.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio199697.this.getShuffleMode();
                Playlist playlist = Audio199697_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio199697.this.currentPlaylist = playlist;
                    Audio199697.this.currentPlaylist.repeatMode = repeatMode;
                    Audio199697.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio199697.this.syncPlaylist(Audio199697.this.currentPlaylist);
                    Audio199697.this.refreshList();
                    Audio199697.this.updateIndicators();
                    if (syncService) {
                        Audio199697.this.audioService.setPlaylist(Audio199697.this.currentPlaylist);
                        Audio199697.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio199697.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app673933.Audio199697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has any effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio199697.this.hideRefreshProgress();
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
     * Applies playback broadcasts to the controls; every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio199697.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState playbackState;
                    // A missing state extra gives a NullPointerException and an unknown name an
                    // IllegalArgumentException; both just drop the broadcast.
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and resets the time,
                        // with the label blinking until playback starts.
                        case Preparing:
                            if (Audio199697.this.audioService != null) {
                                Audio199697.this.setTrackTitle(Audio199697.this.audioService.getNowPlayingText());
                            }
                            Audio199697.this.updateControls(true);
                            Audio199697.this.startBlinking();
                            if (Audio199697.this.seekBar != null) {
                                Audio199697.this.seekBar.setProgress(0);
                            }
                            Audio199697.this.setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar, shows the play button and clears the title
                        // unless it already reads no_track.
                        case Stopped:
                            Audio199697.this.resetSeekBar();
                            Audio199697.this.updateControls(false);
                            Audio199697.this.startBlinking();
                            if (Audio199697.this.statusText != null && !Audio199697.this.statusText.equals(Audio199697.this.getString(R.string.no_track))) {
                                Audio199697.this.setTrackTitle("");
                            }
                            break;
                        // Playing re-runs setupSeekBar, which restarts the once-a-second updater
                        // for the new track.
                        case Playing:
                            Audio199697.this.setupSeekBar();
                            Audio199697.this.updateControls(true);
                            Audio199697.this.startBlinking();
                            break;
                        case Paused:
                            Audio199697.this.updateControls(false);
                            Audio199697.this.stopBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so their playing markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio199697.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio199697.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        Audio199697.this.seekBar.setProgress(position);
                        Audio199697.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio199697.this.audioService != null && Audio199697.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio199697.this.statusText != null
                                && !Audio199697.this.statusText.equals(Audio199697.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio199697.this.getString(R.string.no_track);
                    }
                    Audio199697.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio199697.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for the playlist on a background thread: clears stale downloaded
     * flags, starts queued downloads, and sets playing, streaming, paused or stopped states from
     * the service. Returns whether rows need redrawing.
     */
    final class CacheCheckTask extends AsyncTask<Void, Void, Boolean> {
        Audio199697 activity;

        CacheCheckTask(Audio199697 activity) {
            this.activity = activity;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needsRefresh;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // With caching disabled no file counts, so every entry marked downloaded is reset
                // to not downloaded.
                boolean keepFiles = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list an empty item is used, so the
                    // playing-item checks below apply only to this list.
                    AudioItem playingItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    needsRefresh = false;
                    // Cancellation is checked before each item, so onStop can end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked downloaded stays so only while caching is on and
                                // its file still exists at the service's path.
                                if (cacheItem.downloaded && !(keepFiles && activity.isCachedFile(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isPlayingItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track's state is taken from the service: streaming or
                            // playing while it plays, paused while it is paused.
                            if (isPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only downloaded flags can be checked against
                    // the files.
                    int size = activity.currentPlaylist.size();
                    needsRefresh = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(keepFiles && activity.isCachedFile(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                needsRefresh = false;
            }
            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needsRefresh) {
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
