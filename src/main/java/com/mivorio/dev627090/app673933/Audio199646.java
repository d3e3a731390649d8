/*
 * Shows a playlist of audio tracks with a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback by binding to AudioService and sending it action intents.
 * It also binds AudioCacheService for downloads, and on that connection runs CacheRefreshTask to
 * reconcile cache states. It asks Audio199646_PlaylistManager to load, expand or save the playlist
 * by intent, and the results come back as broadcasts handled by PlaylistManagerReceiver. The
 * activity's playlist field and the service's playlist are kept in step by isSamePlaylist checks,
 * and shuffle and repeat modes persist in SharedPreferences and are read back through
 * getShuffleMode and getRepeatMode. onStart binds the services and registers the receivers, and
 * onStop undoes both, so the service and view fields are only fully live between those two calls.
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

public class Audio199646 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so every instance shares one navigator; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
    /**
     * Set true when the cache connection reports connected and false on disconnect or in onStop;
     * onStart binds the cache service only while it is false, which keeps a second bind from being
     * stacked on a live one.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * File name sent as the FILENAME extra with every LOAD, EXPAND and SAVE request to the
     * playlist manager, so all three act on the same stored playlist.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Audio199646_playlist.json";
    private static boolean firstLaunch = true;
    /**
     * Passed to cacheService.playItem as soon as the cache service connects, before
     * CacheRefreshTask starts.
     */
    private static final String CACHE_FILE = "Audio199646_cache.dat";
    private int toolbarColor;
    /**
     * Last text given to setStatusText; it is saved in the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheRefreshTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and reapplied
     * after layout in onPrepareDialog; it is reset to zero each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; applyTrackInfo or the tag listener fills
     * them, and each empty or null one hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
     * pending, and it is saved under "GettingTrackInfo" so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Holds whichever info task is running; the metadata, asset and remote tasks assigned to it
     * are subtypes of TrackInfoTask, so cancelling through this field works for all of them.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri in isNotLastBad; a live stream whose uri equals it skips the
     * metadata fetch and shows empty metadata instead. Volatile because it may be read from other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type and file arrays say the playlist can be expanded; it decides
     * between loading through the manager and building from resources, and whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view update starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu, or null when the menu is not built or the action was
     * removed; showRefreshProgress puts a progress view into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can replay it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; both of its dismiss paths clear it,
     * and its saved value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate replaces it with AppInfo.getAppNameId; it feeds AppInfo.getAppName
     * for the share text used when nothing better is available.
     */
    int themeId;
    private Playlist playlist;
    /**
     * The action code and row position held between a permission request and its answer; -1 in
     * both means nothing is pending, and every answer path resets them to -1.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    private PlayerType playerMode;
    private CacheLoader playlistLoadTask;
    /**
     * Cached views are looked up lazily by their setters; onStop nulls the seek bar and title view
     * so a later start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast;
    /**
     * Foreground colour for the main controls and labels; shuffle and repeat also use it to show
     * that they are active.
     */
    private int toolbarTextColor;
    /**
     * Colour for idle shuffle and repeat icons, derived from the toolbar theme in
     * applyControlColors or equal to toolbarTextColor.
     */
    private int controlTint;
    /**
     * serviceBound is true only between a connect callback and its disconnect or onStop;
     * bindRequested marks a bind issued but not yet answered, so onStart and playTrack don't bind
     * twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the pinned
     * share action; all start true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility the next blink tick applies to the elapsed-time label; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor and so bound to the looper of the thread that builds the
     * activity; task callbacks post dialog changes through it.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;

    private int displayRotation;
    /**
     * Ticks once a second to move the seek bar and elapsed label while the service plays.
     */
    private Runnable progressUpdater;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

    public Audio199646() {
        // -1 is the "unset" value for the theme id, the pending permission pair and
        // displayRotation, each checked or replaced later.
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTextColor = 0xdfffffff;
        this.controlTint = 0xdfffffff;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.progressUpdater = new Runnable() {

            @Override
            public void run() {
                // Reads the service position, shows it, and posts itself again only while the
                // service is playing, so the tick chain ends by itself on pause or stop;
                // updateSeekBar starts a new chain.
                int pos;
                // Either may be gone after onStop or onDestroy; returning here also ends the
                // chain.
                if (audioService == null || seekBar == null) {
                    return;
                }

                pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }

            }

        };

        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Playlist current;
                PlaylistAdapter adapter;
                // The binder is cast to ServiceBinder, so this connection only works with services
                // returning that binder type.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                Audio199646.this.updateSeekBar();

                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio199646.this.startBlink();
                }

                if (playlist != null && audioService != null) {
                    current = audioService.getPlaylist();
                    if (current == null || current.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(current)) {
                        // Adopting the service's instance makes the rows show the service's live
                        // current index and state instead of a stale copy.
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }

                    if (Audio199646.this.refreshPending) {
                        Audio199646.this.playTrack(0);
                        Audio199646.this.refreshPending = false;
                    }
                }

                // Indicators are redrawn once the service is known, because the mode getters can
                // fall back on it.
                applyModes();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheConnected = true;
                Audio199646.this.cacheService.playItem(CACHE_FILE);
                cacheTask = new CacheRefreshTask();
                cacheTask.activity = Audio199646.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheConnected = false;
                // Only the flag and the load-task field are cleared here; cacheService keeps its
                // reference.
                Audio199646.this.playlistLoadTask = null;
            }
        };

        // Toggles the elapsed time label on and off while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Acts only once the label has been looked up; with it, the label alternates
                    // between visible and invisible on every tick.
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds share text "title (artist, album, year)", listing only the parts present, then adds a
     * space and the uri when the item has a shareable uri. With no title it uses the bare uri, or
     * an empty string, without the parentheses. The result is always wrapped in the listening_to
     * string. Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String artist;
        String album;
        String year;
        String desc;

        desc = "";
        if (audioItem != null) {
            desc = audioItem.title;
            // A missing title falls back to the uri, and the artist, album and year block is
            // skipped entirely in that case.
            if (desc == null || desc.length() <= 0) {
                desc = audioItem.uri;
                if (desc == null || desc.length() <= 0) {
                    desc = "";
                } else {
                    desc = audioItem.uri;
                }
            } else {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    // The first present part opens the list, and each later one is added with a
                    // leading comma, so "(A, 1999)" never starts with a comma.
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // The uri is added after a separating space only when the item reports a shareable
                // uri.
                if (audioItem.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Stores the action and row, then checks write access to external storage. When it is granted,
     * it applies the action at once: 1 maps to ringtone type 1, 2 to type 2, and 3 to type 4
     * (alarm). When it is missing, it asks the user, with a rationale dialog first if the platform
     * wants one, using the action code as the request code so onRequestPermissionsResult can map
     * it back.
     */
    private void requestStorageAndSet(int actionType, int extra) {
        pendingRequestCode = actionType;
        pendingRequestArg = extra;
        // Any result other than granted, for which the platform uses zero, counts as missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals actionType here, because it
                                        // was set just above.
                                        ActivityCompat.requestPermissions(
                                                Audio199646.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Declining or cancelling drops the pending pair, so no
                                        // later callback acts on a stale row.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        actionType);
            }
        } else {
            // For example, choosing the alarm entry for row 5 arrives as action 3 with extra 5 and
            // ends in setRingtone(5, 4).
            switch (actionType) {
                case 1:
                    setRingtone(extra, 1);
                    break;
                case 2:
                    setRingtone(extra, 2);
                    break;
                case 3:
                    setRingtone(extra, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, with a maximum age the
     * manager applies; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.LOAD",
                null,
                Audio199646.this,
                Audio199646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream or for a track whose tags could not be read.
     * Null metadata, or the ShoutcastInfo.empty() object compared by reference, gives the item
     * title with no stream section. Otherwise the title gets the current song two line breaks
     * below it, and the stream section lists status, listeners, peak, maximum and bitrate on five
     * lines. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem playlistItem, ShoutcastInfo meta) {
        if (meta == null || meta == ShoutcastInfo.empty()) {
            trackInfoTitle = playlistItem.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (meta.getSongTitle().length() > 0) {
                trackInfoTitle = playlistItem.title + newLine + newLine + meta.getSongTitle();
            } else {
                trackInfoTitle = playlistItem.title;
            }
            // Any non-zero status reads as online.
            String status = meta.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newLine
                    + getString(R.string.metadata_current_listeners,
                            meta.currentListeners, meta.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, meta.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, meta.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, meta.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = playlistItem.description;
    }

    /**
     * Completion path of the live-stream metadata fetch. The task and pending item are cleared at
     * once, and the handler then swaps progress dialog 3 for info dialog 2 with the scroll reset
     * to the top.
     */
    private void showTrackInfo(final AudioItem playlistItem, final ShoutcastInfo meta) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog.
                    Audio199646.this.removeDialog(3);
                    Audio199646.this.applyTrackInfo(playlistItem, meta);
                    Audio199646.this.trackInfoScrollY = 0;
                    Audio199646.this.showingTrackInfo = true;
                    Audio199646.this.showDialog(2);
                    Audio199646.this.isNotLastBad(playlistItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the active colour; sequential and
     * any other mode reset the drawable and tint it with the idle colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling each when turning shuffle
     * on, then redraws the indicator, persists the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is only reshuffled if its order differs from ours, or we have none;
            // when both fields hold the same instance, which onServiceConnected can cause, the
            // shuffle just done isn't repeated.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in this named preferences file, the same place getShuffleMode
        // reads; commit writes synchronously before returning.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the idle tint; ONE_TRACK shows the repeat-one icon in the
     * active colour; ALL_TRACKS shows the plain icon, and the second setColorFilter call replaces
     * the first, so it too ends up in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to our playlist, redraws the indicator, saves
     * REPEAT_MODE for getRepeatMode, and toasts the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * The same listener serves both buttons, so listeners must tell OK from Cancel by the which
     * argument; a back press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is offered only when playback is running and the service holds this playlist;
        // exactly one of the two buttons is visible after this call.
        boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service gives for that uri. CacheRefreshTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null url as well as for the url stored in lastBadHtml.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pair, then offers to open the system write-settings screen for this package with
     * request code 50; onActivityResult resumes with the storage step if access was granted, and
     * declining clears the pair.
     */
    private void requestWriteSettingsAndSet(int actionType, int extra) {
        pendingRequestCode = actionType;
        pendingRequestArg = extra;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                Audio199646.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; a service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list matches ours, the new list keeps its own index.
                // Otherwise, if it is a different playlist altogether, the service is left
                // untouched and the method returns without handing it anything.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if the item there is the
                    // service's current item; otherwise that item is searched for in the new list,
                    // first as an item and then by uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid, such as -1 when the track is absent, leaves the
                    // new list's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the rows show playing or paused for the
                // carried-over track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast is created on first use and
     * its text replaced.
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
     * A colour of -1 means "none supplied": the text colour then comes from the toolbar theme, if
     * the theme has one. Idle tint starts equal to the text colour and is replaced by the theme's
     * secondary text colour when a toolbar theme exists. Both colours are then pushed to every
     * control that is present.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = color;
        }
        controlTint = toolbarTextColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Validates before delegating to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the row must be valid and not a live stream, and ringtone type 1 needs
     * telephony. The service gets the item, the playlist folder and the type, and its reply
     * arrives through SetRingtoneReceiver. Each failure shows a long toast naming the cause.
     */
    private void setRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // The type name in this message comes from getRingtoneTypeName, which accepts
                    // only 1, 2 and 4, the only values callers pass.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and quietly does nothing if the layout lacks it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the row current in our playlist, then, if the adapter has that row and a service
     * reference exists, gives the service our playlist and sends a play intent carrying the track
     * index. Starting the service before binding keeps it running after the activity unbinds.
     * Without a live binding, the same intent is used to bind, and onServiceConnected then
     * refreshes the bar; otherwise updateSeekBar refreshes it now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar write the service's now-playing
            // text again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the ringtone codes used in this activity to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Publishes an empty playlist template (cache key, automatic expansion, the persisted modes
     * and the owning class) through the manager's static slot. It then sends EXPAND with the
     * resource ids of the four track arrays and asks for a save afterwards, and shows progress
     * until PLAYLIST_EXPANDED or an expansion error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199646_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio199646/playlist_673933_627090_199646";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads this template from the static slot, so it must be set before
        // startService is called.
        Audio199646_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199646_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199646_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199646_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199646_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The text is stored even when the title view is missing, so it can be saved and compared
     * later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then scrolls to the row
     * saved by saveListState. If refreshPending is set and the service is bound, track 0 is played
     * when the service is stopped, or when it is paused on a different playlist (the && binds
     * tighter than ||), and the flag is cleared.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio199646));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so the result is never null while the preferences
     * exist; an unknown stored name makes valueOf throw. The playlist, then the service, then OFF
     * are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state and current index, in this activity's private preferences;
     * updatePlaylistView reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * False whenever the service reference or our playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * zero counts. It decides both the ringtone menu entry and the ringtone-on-wifi refusal.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Swaps the refresh action for an indeterminate progress view; before the menu exists it only
     * sets progressPending, and onCreateOptionsMenu replays it.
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
     * Forces the label visible after stopping the blink, so it can't stay hidden mid-cycle;
     * nothing happens until the label has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu build doesn't
     * resurrect the progress view.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Always re-finds the bar, since onStop nulls it. The bar is enabled only while the service
     * holds our playlist: with a track, its max becomes the duration, the position and both time
     * labels are filled (-1 shows as 0:00), and the ticker starts if playing. It also installs the
     * drag listener and syncs the play and pause buttons; otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is taken from the service only when the cached title view
                    // was cleared, as playTrack and onStop do.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays our playlist; the
                        // label follows the thumb in either case.
                        if (fromUser && Audio199646.this.audioService != null) {
                            if (Audio199646.this.isPlayingThisPlaylist()) {
                                Audio199646.this.audioService.seekTo(progress);
                            }
                            Audio199646.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed label; the total-time label keeps its last value.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Publishes the current playlist through the manager's static slot before sending SAVE for the
     * same file; the resulting PLAYLIST_SAVED broadcast is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.action.SAVE", null,
                this, Audio199646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio199646_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Redraws both indicators from the persisted modes.
     */
    private void applyModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info (group 6) is offered only when the row resolves to an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as setRingtone would refuse type 1
            // without it.
            if (ringtoneMenuEnabled && hasTelephony()) {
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
        // Reachability of the parent is decided by the shared navigator for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until a service reference exists, since the intent's action
                // and class come from the service object.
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
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            // The share text falls back to the app name only when describeItem
                            // returns an empty string.
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String description = describeItem(selected);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId))
                                        : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // Setting pendingItem before showDialog(3) matters: onPrepareDialog
                            // starts the fetch for it, and with it null it removes the dialog
                            // again.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent does the same, with an AUTOPLAY
                                // extra matching the third argument used here.
                                cacheService.startDownload(selected.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                            startService(intent);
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
                            Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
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
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restart from the beginning: seeking to 0 applies only to the service's
                        // current track in our playlist, while the stored cache progress is zeroed
                        // for any row when the cache service is bound. Rows are redrawn only if
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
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
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Returns super's answer directly, skipping the handled flag set below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio199646_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated layout's own root id unchanged.
            stub.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The list view is assumed present: it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A dialog counts as being restored when a fetch was pending or the info dialog was
            // showing.
            restoringTrackInfo = pendingItem != null ? true : wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        if (!Audio199646_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199646_track_types,
                    R.array.Audio199646_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager gets a one-day maximum age normally, and zero when a track-info
                // dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio199646/playlist_673933_627090_199646";
                // addTracks returns the builder that is configured and built next.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio199646_track_files,
                        R.array.Audio199646_track_titles,
                        R.array.Audio199646_track_descriptions,
                        R.array.Audio199646_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is computed so the refresh
            // action appears; after recreation, the saved flags are kept.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio199646_track_types,
                        R.array.Audio199646_track_files);
            }
            if (Audio199646_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys are pointed at this stream while the activity is in front.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio199646.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio199646.this.showingTrackInfo = false;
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
                        if (Audio199646.this.infoTask != null) {
                            Audio199646.this.infoTask.cancel(true);
                            Audio199646.this.infoTask = null;
                            Audio199646.this.pendingItem = null;
                            Audio199646.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // An empty text is replaced by listening_to formatted with the app name, so the
                // share never goes out blank.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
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
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored on every pause, so updatePlaylistView can restore it later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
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
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio199646.this.trackInfoScrollY);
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
            // Live streams fetch stream metadata unless their uri equals lastBadHtml, which gets
            // empty metadata straight away. Other items read tags: assets from an opened asset
            // file descriptor, and anything else by uri. All of these paths end by removing dialog
            // 3 and showing dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask.LoadListener metadataListener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo metadata) {
                                Audio199646.this.showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            Audio199646.this.infoTask = null;
                            Audio199646.this.pendingItem = null;
                            Audio199646.this.removeDialog(3);
                            Audio199646.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            Audio199646.this.trackInfoAlbum = album;
                            Audio199646.this.trackInfoArtist = artist;
                            Audio199646.this.trackInfoYear = year;
                            Audio199646.this.trackInfoShoutcast = "";
                            Audio199646.this.trackInfoDescription = item.description;
                            Audio199646.this.trackInfoScrollY = 0;
                            Audio199646.this.showingTrackInfo = true;
                            Audio199646.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the uri, or the
                            // bare uri when no folder is set: folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio199646.this.removeDialog(3);
                                        Audio199646.this.applyTrackInfo(item, null);
                                        Audio199646.this.trackInfoScrollY = 0;
                                        Audio199646.this.showingTrackInfo = true;
                                        Audio199646.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted step, after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio199646.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199646_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set true here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The player type is re-read from the preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (playlistExpandable && !Audio199646_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        hideRefreshProgress();
        // The blink restarts when the service connects again after onStart, if still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its playlist when there is no service, or when it holds a
                // different non-null playlist (the && binds tighter than ||); this test runs
                // before our playlist is replaced.
                if (Audio199646.this.audioService == null
                        || Audio199646.this.audioService.getPlaylist() != null
                        && !Audio199646.this.audioService.getPlaylist().isSamePlaylist(Audio199646.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist field is replaced, so the persisted
                // preferences override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = Audio199646.this.getRepeatMode();
                Playlist.ShuffleMode playMode = Audio199646.this.getShuffleMode();
                Playlist loaded = Audio199646_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio199646.this.playlist = loaded;
                    Audio199646.this.playlist.repeatMode = repeatMode;
                    Audio199646.this.playlist.shuffleMode = playMode;
                    Audio199646.this.syncServicePlaylist(Audio199646.this.playlist);
                    Audio199646.this.updatePlaylistView();
                    Audio199646.this.applyModes();
                    // The loaded list is saved again right away through the manager.
                    Audio199646.this.savePlaylist();
                    if (updateService) {
                        // Safe to dereference here only because updateService stays true solely
                        // when audioService was non-null at the check above.
                        Audio199646.this.audioService.setPlaylist(Audio199646.this.playlist);
                        Audio199646.this.audioService.startPosition = 0;
                    }
                    Audio199646.this.updateSeekBar();
                    // The blink resumes if the service is paused on this playlist.
                    if (Audio199646.this.audioService != null && Audio199646.this.isPlayingThisPlaylist()
                            && Audio199646.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio199646.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio199646.this.expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same test and adoption as for a load, but without saving or syncing the bar; the
                // refresh progress is hidden afterwards even when no playlist came back.
                if (Audio199646.this.audioService == null
                        || Audio199646.this.audioService.getPlaylist() != null
                        && !Audio199646.this.audioService.getPlaylist().isSamePlaylist(Audio199646.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio199646.this.getRepeatMode();
                Playlist.ShuffleMode playMode = Audio199646.this.getShuffleMode();
                Playlist loaded = Audio199646_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio199646.this.playlist = loaded;
                    Audio199646.this.playlist.repeatMode = repeatMode;
                    Audio199646.this.playlist.shuffleMode = playMode;
                    Audio199646.this.syncServicePlaylist(Audio199646.this.playlist);
                    Audio199646.this.updatePlaylistView();
                    Audio199646.this.applyModes();
                    if (updateService) {
                        Audio199646.this.audioService.setPlaylist(Audio199646.this.playlist);
                        Audio199646.this.audioService.startPosition = 0;
                    }
                }
                Audio199646.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev627090.app673933.Audio199646.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that isn't a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio199646.this.hideRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio199646.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        case Preparing:
                            if (Audio199646.this.audioService != null) {
                                Audio199646.this.setStatusText(Audio199646.this.audioService.getNowPlayingText());
                            }
                            Audio199646.this.updatePlayPauseButtons(true);
                            Audio199646.this.stopBlink();
                            if (Audio199646.this.seekBar != null) {
                                Audio199646.this.seekBar.setProgress(0);
                            }
                            Audio199646.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio199646.this.resetSeekBar();
                            Audio199646.this.updatePlayPauseButtons(false);
                            Audio199646.this.stopBlink();
                            // Stopping blanks the title unless it already shows the no_track
                            // placeholder.
                            if (Audio199646.this.statusText != null
                                    && !Audio199646.this.statusText.equals(Audio199646.this.getString(R.string.no_track))) {
                                Audio199646.this.setStatusText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second ticker, which ends itself on
                            // pause.
                            Audio199646.this.updateSeekBar();
                            Audio199646.this.updatePlayPauseButtons(true);
                            Audio199646.this.stopBlink();
                            break;
                        case Paused:
                            Audio199646.this.updatePlayPauseButtons(false);
                            Audio199646.this.startBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio199646.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio199646.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        Audio199646.this.seekBar.setProgress(position);
                        Audio199646.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; real text is blanked while the
                    // service is stopped, unless the title already shows the placeholder.
                    if (text != null && text.length() != 0) {
                        if (Audio199646.this.audioService != null
                                && Audio199646.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio199646.this.statusText != null
                                && !Audio199646.this.statusText.equals(Audio199646.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio199646.this.getString(R.string.no_track);
                    }
                    Audio199646.this.setStatusText(text);
                } else if (!"com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio199646.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the cache connection right after construction; doInBackground reads the
         * activity's fields through it from a worker thread.
         */
        Audio199646 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReadable = CachePrefs.isCachingEnabled();
                boolean storageWritable = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so isSameTrack matches no row and every playing mark is reset.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageReadable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable, non-live items in the QUEUED state are
                                    // started.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded marks are checked, since play
                    // states can't be known.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageReadable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
