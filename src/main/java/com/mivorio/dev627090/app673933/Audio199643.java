/*
 * Shows a playlist of audio tracks with transport controls and drives a playback service, querying
 * it through a binding and commanding it with play, pause, stop, next and previous intents, while
 * its broadcasts update the seek bar, buttons and title. The playlist comes straight from resource
 * arrays or is loaded, expanded and saved by the playlist manager service, whose broadcasts
 * replace the playlist field and reconcile it with the service's copy. Binding and receiver
 * registration happen in onStart and are undone in onStop. A bound cache service tracks downloads,
 * and a background task reconciles them with the playlist after each bind.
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
 * Serves as the click listener for every transport button, as the row-tap listener of the playlist
 * adapter, and as the builder of each row's context menu; the adapter receives this activity for
 * the last two roles when refreshList creates it.
 */
public class Audio199643 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Context-menu action codes. onCreateTrackContextMenu adds each entry with one of these as its
     * group id and the track index as its item id, and onContextItemSelected switches on the group
     * id to pick the action. Codes 1 to 3 also travel as permission request codes, and
     * requestStoragePermission maps them to ringtone types 1, 2 and 4.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PREFETCH = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_TITLE = 14;
    private static final int CONTEXT_MENU_DESCRIPTION = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_PREFETCH = 19;

    /**
     * Dialog ids for the managed dialogs; showDialog and removeDialog calls below pass the same
     * values as literals, so a change here must be mirrored there.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Code 1 matches the ringtone action code and is handled as such by requestStoragePermission
     * and onRequestPermissionsResult; code 50 is only the activity-result code of the system
     * write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 1;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private int toolbarColor;
    /**
     * isNewHtml compares a live-stream uri against this value; when they are equal, the metadata
     * fetch is skipped and the info dialog opens with no listener figures. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    private static boolean firstRun = true;
    private String statusText;
    /**
     * Static, so one navigator is shared by every instance of this screen; isParentReachable asks
     * it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions use it to build
     * fallback text when no track description is available.
     */
    int appIndex = -1;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Remember which ringtone-type action and which row are waiting on a permission prompt, since
     * the answer arrives in a later callback; -1 in either means nothing is pending, and every
     * cancel, denial or completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private Toast toast = null;
    /**
     * Tint colors for the control icons. applyTheme overwrites activeColor from the toolbar theme
     * or the swatch, and derives inactiveColor from it; the initial value stays only if no toolbar
     * theme attribute resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * True when the resource track list needs expansion by the playlist manager. It decides
     * whether onCreate asks the manager for a load, whether onStop saves the playlist, and whether
     * onRestart reloads or re-expands it; it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh menu item is kept; it is set whenever the playlist is expandable
     * and survives recreation through the saved state.
     */
    private boolean refreshAction;
    /**
     * Records that a progress spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can replay showProgress once the item is available.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private CacheLoader cacheLoader;
    /**
     * Snapshot of what the track-info dialog shows. These are filled before showDialog(2), read by
     * onPrepareDialog, and written to the saved state so a recreated activity can redraw the same
     * dialog, including its scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose information is being fetched while the progress dialog is up. onPrepareDialog
     * for dialog 3 reads it, completion and cancel paths clear it, and it is saved as a parcelable
     * so a fetch in progress restarts after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind already issued,
     * so onStart and playTrack do not bind again while a connection is pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that gate the context-menu entries, their handlers and the share action in
     * the options menu; all of them start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop, so
     * each receiver is registered at most once per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Tracks which visibility the next blink tick will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    private View trackInfoView;

    /**
     * On connection, the service's playlist is adopted when it represents the same list, so row
     * states follow the service's live copy; an empty or missing service playlist is replaced by
     * this activity's playlist without starting playback. A different non-empty service playlist
     * is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the running service; every later use of
            // audioService relies on this assignment.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called before the playlist reconciliation below, so it sees the playlist as it was
            // at connection time.
            updateSeekBar();

            // A paused player stops the blinking time label, leaving the last position visible.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                pauseTimeDisplay();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Zeroing the start position and disabling autoplay make the handoff only
                        // register the list; playback begins only on an explicit play intent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track only once the service is known, then
                // clears the flag so a later connection does not restart it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators come from the saved preferences rather than the service, so they show the
            // user's choice even when the service holds another list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // After connecting, the cache service receives this screen's cache file name, and a
            // sync task then reconciles cache entries with the current playlist in the background;
            // onStop cancels that task.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.playItem("Audio199643_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio199643.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // Clearing the bound flag lets the next onStart bind the cache service again.
            cacheLoader = null;
        }
    };

    /**
     * Each tick alternates the current-time view between invisible and visible; resumeTimeDisplay
     * first forces it visible, so the first tick after starting hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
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
    });

    /**
     * Polls the service once a second to move the seek bar and time label. It reposts itself only
     * while the service reports playing, so polling stops by itself after pause or stop;
     * updateSeekBar and the Playing broadcast start it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none to report, so the label falls back
                // to zero time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses joined
     * by commas, then the uri when the item has a shareable one. Example: title "Song", album "A",
     * no artist, year "1999" gives "Song (A, 1999)". With an empty title the bare uri is used and
     * metadata is skipped; the result is always wrapped in the listening-to string, so it is never
     * empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description == null || description.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, which avoids an empty "()" suffix.
                if (hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs the ringtone-type action once storage write access is granted. Codes 1, 2 and 3 become
     * setRingtone types 1, 2 and 4. When access is already granted it acts at once and clears the
     * pending state; otherwise it shows a rationale dialog or asks directly, and the answer
     * arrives in onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int init, int index) {
        // Stored first because the rationale dialog and the permission result both read these
        // fields later, not the parameters.
        pendingRequestCode = init;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showOptionsDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -1 and -2 are the dialog's positive and negative button codes;
                                // positive goes on to the system prompt with the stored request
                                // code, any other answer drops the pending action.
                                switch (which) {
                                    default: {
                                        Audio199643.this.pendingRequestCode = -1;
                                        Audio199643.this.pendingItemIndex = -1;
                                        break;
                                    }
                                    case -1: {
                                        ActivityCompat.requestPermissions(Audio199643.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio199643.this.pendingRequestCode);
                                        break;
                                    }
                                    case -2: {
                                        Audio199643.this.pendingRequestCode = -1;
                                        Audio199643.this.pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio199643.this.pendingRequestCode = -1;
                                Audio199643.this.pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, init);
            }
        } else {
            switch (init) {
                default:
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 1:
                    setRingtone(index, 1);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing an age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.LOAD", null, this, Audio199643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199643_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the saved shuffle and repeat modes, hands it to the
     * manager as its current playlist, and asks the manager to expand it from the four resource
     * arrays and save the result. The PLAYLIST_EXPANDED broadcast delivers the finished list and
     * hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199643_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199643/playlist_673933_627090_199643";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this static current playlist when handling the intent, so it must be
        // set before startService.
        Playlist playlist = expander.build();
        Audio199643_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199643_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199643_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199643_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199643_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199643_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument;
     * dismissing without a button goes to the cancel listener instead.
     */
    private void showOptionsDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the info dialog fields for a track with optional stream statistics and shows dialog 2.
     * It can be invoked from a background task's callback, so task state is cleared at once and
     * all dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String url;
                    // The progress dialog (id 3) is removed before the info dialog appears, so the
                    // two never show together.
                    removeDialog(3);
                    String trackTitle = item.title;
                    String crlf = System.getProperty("line.separator");
                    // Null and the empty sentinel both take the plain branch, which leaves the
                    // stream section blank so onPrepareDialog hides it.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        url = info.getSongTitle();
                        // A non-empty stream song title is appended after a blank line, giving
                        // "Track" + two line separators + "Song".
                        if (url.length() > 0) {
                            trackTitle = trackTitle + crlf + crlf + url;
                        }
                        trackInfoTitle = trackTitle;
                        // A non-zero status is shown as online; the lines then list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String shoutcastInfo = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + crlf + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + crlf + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Forces the label visible before blinking starts so it does not start hidden.
     */
    private void resumeTimeDisplay() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void pauseTimeDisplay() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Tints the shuffle button with the active color when shuffle is on and the inactive color
     * otherwise; the on state keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinting with
     * the active color unless repeat is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // The SRC_IN filter on the next line replaces this one, so the active color is
                    // what shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the button,
     * persists the choice and optionally toasts it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is reshuffled only when its order differs from the local list; when
            // the service adopted this very playlist on connect, the order already matches and a
            // second shuffle is avoided.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // Stored by enum name; getShuffleMode parses it back with valueOf, so renaming an
                // enum constant would break stored values. commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, persists
     * the mode by enum name and optionally toasts it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A colorPrimary of -1 means no explicit foreground, so the toolbar theme's text color is used
     * instead. The inactive color comes from the theme's secondary text color relative to the
     * active color, or equals the active color without a toolbar theme. Shuffle and repeat are
     * tinted inactive here; the indicator updaters tint them active when their mode is on.
     */
    private void applyTheme(int colorPrimary) {

        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = colorPrimary;
            }
        } else {
                activeColor = colorPrimary;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView cancelIcon = (ImageView) findViewById(R.id.pause);
        if (cancelIcon != null) {
            cancelIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView previousIcon = (ImageView)findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A null uri never counts as new, so no fetch starts for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it is on.
     * When the service list no longer matches the old local one but is the same list as the new
     * one, the current index is carried over; when it is a different list altogether, the service
     * is left untouched.
     */
    private void applyPlaylistChange(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on when the playlist is replaced
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the track actually
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item and then by uri; for example, index 4 holding another track after
                    // reordering may resolve to 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that could not be resolved (-1) leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so its rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts playback of one row. The index is first set on the local playlist, then the playlist
     * is handed to the service without autoplay and a play intent carries the index. Nothing
     * happens when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text from the service, because it only sets the title while this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent covers the case where the service connection was
                // lost; serviceBinding keeps onStart from binding again meanwhile.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the row saved by savePosition.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199643));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh plays the first track only if the service is stopped, or paused on
            // a different list; a service already playing is not interrupted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The pause button is shown only when the service is playing and is on this screen's playlist;
     * in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored; valueOf throws on a
     * stored name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void setTrackTitle(String title) {
        // Kept in statusText so the title survives recreation and so the stopped-state handlers
        // can tell a real title from the no-track placeholder.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current track. onPause and the refresh action call it.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPos == -1) {
                firstVisibleItemPos = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * One toast is reused so a quick sequence of messages replaces the text instead of queueing
     * separate toasts.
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
     * True only when the service is connected and holds the same list as this screen; most
     * transport and broadcast handling depends on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level 23 system settings need no runtime grant, so writing is assumed possible.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 means no telephony radio, which makes ringtones unavailable; a missing
     * telephony manager is treated as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Stores the pending action and row, then offers the system screen for granting settings-write
     * access; its result comes back to onActivityResult with code 50, which continues into the
     * storage check.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showOptionsDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default: {
                        Audio199643.this.pendingRequestCode = -1;
                        Audio199643.this.pendingItemIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        Audio199643.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case -2: {
                        Audio199643.this.pendingRequestCode = -1;
                        Audio199643.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio199643.this.pendingRequestCode = -1;
                Audio199643.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save the
     * playlist file; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.action.SAVE", null, this, Audio199643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199643_playlist.json");
        Audio199643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. Checks run
     * in order: external storage mounted, playlist present, valid row, not a live stream, and for
     * ringtones a telephony radio; each failure shows its own long toast. The service reports back
     * through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int context_menu_id) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(context_menu_id)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && context_menu_id == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", context_menu_id);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(context_menu_id)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the codes 1, 2 and 4 used by setRingtone are valid; any other code throws.
     */
    private String getTypeLabel(int type_code) {
        switch (type_code) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type_code);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * The spinner replaces the refresh item's action view. Before the menu exists the request is
     * only recorded, and onCreateOptionsMenu replays it.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Re-finds the seek bar and enables it only while the service is on this playlist. Its range
     * is the track duration, its progress and labels follow the service position, and polling
     * starts while playing; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Both position and duration come from the service, so the seek bar progress
                    // and the time labels share one scale.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Each call while playing posts another one-second poll; the poll stops
                        // rescheduling itself once playback ends.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this list; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());

                return;
            }

            seekBar.setEnabled(false);
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices, such as a row that is no longer bound, are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }
    }

    /**
     * Builds a row's menu with the action code as group id and the row index as item id. Share and
     * sound entries follow the feature switches, ringtone also needs a telephony radio, and
     * download entries depend on the cache state: queued or downloading offers cancel, cached
     * offers delete, anything else offers download and prefetch.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A missing item still gets a generic header, and the entries below are added
                // without the track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_prefetch);
                }
            }

        }
    }

    /**
     * Routes control buttons. Play hands over the playlist and plays its current index; pause and
     * stop go straight to the service. Previous and next are sent to the service when it is on
     * this list, otherwise they only move the local playlist's current row and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View buttonView) {
        if (buttonView != null) {
            int viewId = buttonView.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The share item is shown as an always-visible action (2) with an icon when sharing is enabled
     * and removed otherwise. The refresh item is kept only when refreshAction is set and is
     * captured so showProgress can swap a spinner into it, replaying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so the checks track changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem modeItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                int modeItemId;
                switch (getRepeatMode()) {
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(modeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu commands. Repeat entries apply only with a playlist and otherwise fall through
     * to the base class; shuffle entries are left unconsumed, so the base class also sees them.
     * Refresh saves the scroll position and re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            default:
                consumed = false;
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
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no-track
                // placeholder, plus the current item's shareable uri; without a service track it
                // describes the local current item; with nothing at all it names the app.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * The item id carries the row index, and -1 means the item did not come from a row menu, so it
     * goes to the base class along with unknown group ids. Every handled group returns true, even
     * when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        boolean set = false;
        if (position != -1) {
            int itemId = item.getGroupId();
            switch (itemId) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case CONTEXT_MENU_DESCRIPTION: {
                    playTrack(position);
                    break;
                }
                case CONTEXT_MENU_TITLE: {
                    playTrack(position);
                    break;
                }
                case CONTEXT_MENU_RINGTONE: {
                    if (!ringtoneEnabled) {
                        break;
                    }
                    // Settings-write access is checked first, then storage access; the
                    // write-settings path returns through onActivityResult into
                    // requestStoragePermission.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_SETTINGS, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS, position);
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Prefetch and download differ only in the third argument and the AUTOPLAY extra.
                // With a bound cache service the call is direct; otherwise an intent starts the
                // service with the uri.
                case CONTEXT_MENU_PREFETCH: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Group 13 is the cancel-download entry, so only a bound cache service can cancel.
                case CONTEXT_MENU_DELETE_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_PREFETCH: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Stop and pause act only when the row is the service's current track on this same
                // list; the service is first told not to autoplay.
                case CONTEXT_MENU_STOP: {
                    if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                }
                // On the currently playing row the service seeks to the start and the cached
                // progress is reset; on any other row only the cached progress is reset. Rows are
                // redrawn only if something changed.
                case CONTEXT_MENU_RESTART: {
                    boolean invalidate = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            invalidate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            invalidate = true;
                        }
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                        break;
                    }
                }
                case CONTEXT_MENU_SHARE: {
                    if (!shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = describeItem(selectedItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                    break;
                }
            }
            set = true;
        } else {
            set = super.onContextItemSelected(item);
        }
        return set;
    }

    /**
     * After the system settings screen, a granted write permission continues the pending action
     * into the storage check; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            default: {
                break;
            }
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Codes 1, 2 and 3 run the stored row as ringtone, notification or alarm (types 1, 2, 4) when
     * the first result is granted. The pending state is cleared for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Binds the playback service with its start action and the cache service, and registers the
     * three receivers. updateSeekBar here normally finds no connected service yet, so it leaves
     * the bar disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views so the next
     * start looks them up again, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio199643_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;

        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;

        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    /**
     * A background of -1 leaves the controls' background as it is; the foreground goes to
     * applyTheme, where -1 means use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground) {
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(toolbarForeground);
    }

    /**
     * Inflates the controls, wires their listeners and sets up the list, then restores dialog and
     * menu state from a saved bundle. It then gets a playlist: an expandable one is loaded by the
     * manager, a plain one is built at once from the resource arrays. When the manager is already
     * busy, only the flags are recomputed and its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199643_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the inflated layout's own id, so findViewById keeps working with the ids
            // declared inside it.
            viewStub.setInflatedId(-1);

            View inflatedView= viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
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

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }

        ImageButton indicatorRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppInfo.getAppNameId(this);
        }

        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            // An info dialog that was open, or a fetch in progress, counts as track-info state to
            // restore.
            boolean getTrackInfo1 = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = trackInfoItem != null ? true : getTrackInfo1;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if (!Audio199643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199643_track_types, R.array.Audio199643_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // The load uses a one-day age limit normally and 0 when track-info state is being
                // restored.
                long maxAge = !showingTrackInfo && !getTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199643/playlist_673933_627090_199643";
                expander = expander.addTracks(this, R.array.Audio199643_track_files, R.array.Audio199643_track_titles, R.array.Audio199643_track_descriptions, R.array.Audio199643_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199643_track_types, R.array.Audio199643_track_files);

                refreshAction = playlistExpandable;
            }

            if (Audio199643_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Stream 3 is the music stream, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyTheme(-1);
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
    protected void onDestroy() {
        // Stops the blink timer, cancels any info fetch and drops the service reference so later
        // callbacks find no service.
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers every way of leaving the screen, because onPause always runs before
        // it is hidden.
        savePosition();

        retainingInstance = false;
    }

    /**
     * When the activity becomes visible again, an expanded status triggers re-expansion and a
     * saved status triggers a reload with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio199643_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog shows;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and forgets the
     * item. Dialog 2 inflates the info layout once; its OK and cancel clear showingTrackInfo so
     * the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled from the info fields each time it shows; every section hides its
     * heading, divider and text when its value is null or empty. Dialog 3 starts the fetch for
     * trackInfoItem, and each result path removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album and year sections follow the same rule: all three views visible
                // with text, or all gone.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is restored in a post so it runs after layout, when the text
                        // height is known and the offset can take effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            final AudioItem forItem = trackInfoItem;
            String url;
            String trackPath;
            if (forItem != null) {
                // Live streams get stream statistics from a metadata fetch unless their uri equals
                // lastBadHtml, in which case the dialog opens at once without them.
                if (forItem.type.isLiveStream()) {
                    if (isNewHtml(forItem.uri)) {
                        trackInfoItem = forItem;
                        MetadataFetchTask.LoadListener onFetchComplete = new MetadataFetchTask.LoadListener() {
                            @Override
                            public final void onLoaded(ShoutcastInfo info) {
                                // A null result is replaced by the empty sentinel, so
                                // showTrackInfo always takes its plain branch for it.
                                showTrackInfo(forItem, info == null ? ShoutcastInfo.empty() : info);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(onFetchComplete);
                        trackInfoTask = metadataFetchTask;
                        String[] urlArray = new String[1];
                        urlArray[0] = forItem.uri;

                        metadataFetchTask.execute(urlArray);
                        return;
                    }
                    showTrackInfo(forItem, ShoutcastInfo.empty());
                } else {
                    trackInfoItem = forItem;
                    // File tracks read their tags in the background; a null result or an empty
                    // title falls back to the playlist item's own title, and the stream and
                    // description sections are blanked.
                    TrackInfoListener onInfoReceived = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        if (trackInfo != null) {
                                            String trackTitle = trackInfo.title;
                                            if (trackTitle == null || trackTitle.length() == 0) {
                                                trackTitle = forItem.title;
                                            }
                                            trackInfoTitle = trackTitle;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            return;
                                        }
                                        showTrackInfo(forItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when one is set, so a folder "music" and uri "a.mp3" give
                    // "music/a.mp3". Any other uri is read remotely.
                    if (forItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onInfoReceived);
                        trackInfoTask = assetInfoTask;
                        trackPath = forItem.uri;
                        url = (playlist != null) ? playlist.folder : null;
                        if (url != null && !"".equals(url)) {
                            trackPath = url + "/" + trackPath;
                        }
                        try {
                            AssetFileDescriptor[] assetFileDescriptorArray = new AssetFileDescriptor[1];
                            assetFileDescriptorArray[0] = getAssets().openFd(trackPath);

                            assetInfoTask.execute(assetFileDescriptorArray);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(forItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onInfoReceived);
                        trackInfoTask = remoteInfoTask;
                        String[] urlArray = new String[1];
                        urlArray[0] = forItem.uri;
                        remoteInfoTask.execute(urlArray);
                    }
                }
                return;
            }
            // With no item to fetch, the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service is on this playlist;
     * broadcasts about any other list are ignored.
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
                        // An unknown or missing state name ends handling without changing
                        // anything.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resumeTimeDisplay();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            resumeTimeDisplay();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            // The time label is forced visible after a stop so it is not left
                            // hidden by a blink tick.
                            resumeTimeDisplay();

                            // Clears a real title after a stop but leaves the no-track placeholder
                            // in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            pauseTimeDisplay();
                            break;
                    }
                    // Rows are redrawn after every state change so the row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the placeholder; a non-empty one is blanked
                    // while the service is stopped and a real title is shown, matching the stop
                    // handling above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Shows the result message sent by SetRingtoneService, if any, as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the field, keeps the
     * saved modes, is reconciled with the service, shown and, after a load, saved again. A failed
     * load triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service counts as following this
                // screen when it has no playlist or the same list as the old one, and then
                // receives the new list directly.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio199643_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio199643.this.playlist = playlist;
                    Audio199643.this.playlist.repeatMode = repeatMode;
                    Audio199643.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(Audio199643.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        pauseTimeDisplay();
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio199643_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio199643.this.playlist = playlist;
                    Audio199643.this.playlist.repeatMode = repeatMode;
                    Audio199643.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(Audio199643.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgress();

            } else if ("com.mivorio.dev627090.app673933.Audio199643.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread, reading the activity's
     * fields through the activity reference. It reports whether any entry changed, and
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio199643 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnused = CachePrefs.isCachingEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks for cancellation before each row so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // fileExists is false whenever caching is disabled or the file
                                    // is gone, and the entry is then marked not downloaded.
                                    boolean fileExists = deleteUnused && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued entries are started again for
                                // downloadable non-stream tracks; playing or streaming marks left
                                // on rows other than the service's current track become STOPPED.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingInPlaylist || !matchesCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track is marked streaming, playing or paused
                            // from the service's live state; a stopped service leaves its mark
                            // untouched.
                            if (playingInPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);

                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded flags are checked;
                    // play-state marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded) {
                                boolean fileExists = deleteUnused && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    dirty = true;
                                }
                            }
                        }
                    }

                }
            }
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
