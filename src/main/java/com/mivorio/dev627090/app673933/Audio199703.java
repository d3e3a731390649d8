/*
 * Shows a fixed audio playlist, drives a bound playback service and a bound cache service, and
 * mirrors their broadcasts in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. The playlist is either built straight from resource arrays in onCreate, or requested
 * from a playlist manager service that loads a saved JSON file or expands those arrays and answers
 * with broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers; onStop undoes all of it and saves the playlist. The two ServiceConnections fill
 * playerService and cacheService, which most other methods null-check before use. Context-menu
 * actions set ringtones through a two-step permission flow, start or cancel downloads, and open a
 * track-info dialog filled by background metadata tasks, while shuffle and repeat modes persist in
 * shared preferences.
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

public class Audio199703 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Same file name for the LOAD, SAVE and EXPAND intents, so a playlist saved on stop or after
     * expansion is the one loaded on the next start.
     */
    private static final String PLAYLIST_FILENAME = "Audio199703_playlist.json";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog runs
     * on every showDialog call. Preparing DIALOG_GETTING_INFO is what starts a metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    private static boolean enabled = true;

    /**
     * Static, so one navigator is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

    // Receiver for events from the Audio service.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart and unregistered in onStop; null means not currently registered, which
     * is what the onStart null checks rely on to avoid registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    // App Id used to fetch share text.
    int appId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a stopped
     * player's title should be cleared.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the old service object; serviceBound tells whether the connection
     * is live.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop's unbind.
     */
    private boolean serviceBound = false;

    /**
     * Started once the cache service connects and cancelled in onStop, so no reconciliation runs
     * against an unbound cache.
     */
    private MetadataLoaderTask cacheSyncTask;

    /**
     * Inflated once per DIALOG_TRACK_INFO dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved across recreation and reapplied by a
     * posted scrollTo once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog contents, written by showTrackInfo and round-tripped through the instance
     * state so a reopened dialog shows the same text. showTrackInfo always blanks artist, album
     * and year, so only restored state can make those sections visible.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info was last requested. The metadata callbacks only show a result for this same
     * track, so setting it to null or to another track makes late results be dropped; it is also
     * saved as a parcelable across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch still awaited for the track-info dialog; non-null is the second condition the
     * callbacks check. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingMetadataTask;

    /**
     * Ringtone request carried across the permission dialogs, because the result callbacks only
     * receive a request code. Type 1 is ringtone, 2 notification and 3 alarm, and the type doubles
     * as the permission request code; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Uri of the last live stream whose metadata fetch returned nothing. hasHtmlChanged compares
     * against it so that stream is not fetched again. It is volatile and survives recreation under
     * the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * One toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queueing more toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start as the same translucent white and are replaced by applyThemeColors; the
     * indicators use activeColor when a mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int toolbarColor;
    private int inactiveColor = 0xdfffffff;

    /**
     * Gates for the context-menu entries and their handlers; onCreateTrackContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on each blink tick; the next tick shows the time label when it is true and hides it
     * when false.
     */
    private boolean blinkOn = false;

    /**
     * Whether the track arrays need the playlist manager, as decided by Playlist.isExpandable. It
     * chooses between loading through the manager and building directly in onCreate, and it gates
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next playlist refresh or player connection plays track 0 and clears the flag;
     * onCreate always resets it to false.
     */
    private boolean autoPlayPending;

    // Whether we are retaining our state (retainCustomNonConfigurationInstance).
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item that hosts the progress spinner. It is null before the menu is
     * created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * A spinner was requested while refreshMenuItem was still null; onCreateOptionsMenu shows it
     * once the item exists. The flag is saved across recreation.
     */
    private boolean progressPending;

    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Set when bindService is called for the player, before the connection arrives, so onStart
     * does not bind a second time while the first bind is pending. onStop resets it only after an
     * actual unbind.
     */
    private boolean serviceBoundFlag = false;

    private boolean cacheServiceBound;

    /**
     * True while the track-info dialog is open. It is saved so the state survives recreation, and
     * the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the service's own instance on connect,
     * or by the playlist the manager loaded or expanded.
     */
    private Playlist playlist;

    private CacheLoader playlistAdapter;

    /**
     * The seek bar and the view fields below are looked up lazily with findViewById when null.
     * onStop nulls seekBar and trackTitleView so the next start finds them again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Created when the activity object is built, so posted runnables run on the main thread;
     * metadata results are posted here before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Reacts only to user drags. The service seeks only when it holds this playlist, but the
        // time label follows the thumb either way. Progress uses the same units as getPosition and
        // getDuration, because updateSeekBar sets the maximum to the duration.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && playerService != null) {
                if (isPlayingCurrentPlaylist()) {
                    playerService.seekTo(progress);
                }

                // Update time display.
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder boundService) {
            // Both services hand back a ServiceBinder whose serviceRef points at the service
            // object; the cast assumes that binder type.
            playerService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;

            // Sets up the seek bar, time labels and polling now that the service state can be
            // read.
            updateSeekBar();

            // If paused, blink the time display.
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds this same non-empty playlist, its instance is adopted
            // so the current index and play state carry over. If it holds none or an empty one,
            // ours is handed over. If it holds a different non-empty playlist, neither side
            // changes and the controls stay idle, because isPlayingCurrentPlaylist is false.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance so play state is kept.
                        playlist = servicePlaylist;

                        // Resetting the start position and turning auto-play off keeps a mere
                        // handover from starting or resuming playback.
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);

                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }

                // Consumes a pending auto-play request that arrived before the service was
                // connected.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn here because loadShuffleMode and loadRepeatMode can fall back
            // on the service when preferences are unavailable.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder boundService) {
            // The cache file is loaded before the sync task starts, so the task sees the cached
            // entries when it checks each track.
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio199703_cache.dat");
            // The task reads the playlist and both services through owner, so owner must be set
            // before execute.
            cacheSyncTask = new MetadataLoaderTask();
            cacheSyncTask.owner = Audio199703.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The cache service reference itself is not cleared, only the bound flag.
            playlistAdapter = null;
        }
    };

    /**
     * Each tick toggles the current-time label. The timer runs while paused, and stopBlinking
     * halts it and forces the label visible so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the time display on and off.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second. It reschedules itself only while isPlaying is true,
            // so the chain ends by itself after a pause or stop. A -1 position displays 0:00.
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        // Update time display.
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // updateSeekBar posts the same runnable when playback is running, which
                    // restarts this loop after a reconnect or a Playing broadcast.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Either registered action, RINGTONE_SET or ERROR, produces the same result: the MESSAGE
         * extra is shown as a long toast when present, and nothing happens without it.
         */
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
     * Builds the share text for one item. With a title it uses the title plus the non-empty
     * artist, album and year in parentheses. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)", and a shareable uri is appended after a space. Without a
     * title the uri alone is used. The result is wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Gather up fields we can add in parentheses.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // With only a year, the same path yields "Song (1999)"; with none of the three
                // fields, the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";

                    if (haveArtist) {
                        description = description + artist;

                        if (haveAlbum) {
                            description = description + ", " + album;
                        }

                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        description = description + album;
                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }
                else {
                    description = title;
                }

                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else {
                // A null item leaves description as "", so the caller still gets listening_to
                // formatted with an empty argument.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the playback service, but only while the service holds this
         * playlist. Broadcasts from another screen's playlist are ignored so they cannot overwrite
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI when the service is playing our playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    // A missing or unknown state name makes valueOf throw, and the broadcast is
                    // then dropped without any UI change.
                    String playerStateString = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(playerStateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Preparing shows the pause button and resets time to 0. Stopped resets time,
                    // shows play and clears the title. Playing refreshes the seek bar and restarts
                    // polling. Paused shows play and starts blinking.
                    switch (state) {
                        case Preparing:
                            // Update display from new track.
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // seekBar is nulled in onStop, so it may need looking up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayButtons(false);

                            stopBlinking();

                            // Clear the track title unless it shows "no track".
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);

                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayButtons(false);

                            // Blink the time display while paused.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // After any recognised state, all rows are rebound so per-track play
                    // indicators follow the new state.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track instead.
                    if (text != null && text.length() != 0) {
                        // While stopped, keep the title cleared unless it shows "no track".
                        if (playerService != null &&
                            playerService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action) &&
                         "com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is registered but produces no update here; only ERROR puts its
                    // message in the title, and only when the message extra is present.
                    String errorText = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the time label has been looked up, since the blink only toggles that
     * view.
     */
    private void stopBlinking() {
        if (blinkTimer != null &&
            currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. maxAge, in milliseconds, limits
     * how old the saved copy may be: DateUtils.DAY_IN_MILLIS is 86,400,000, so a copy from two
     * days ago exceeds it. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.action.LOAD", null, this, Audio199703_PlaylistManager.class);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens. Without a service playlist,
        // the new one is simply handed over.
        if (playerService != null &&
            newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds the old local playlist, the index is not touched.
                // Otherwise the service must hold the same list as the new one, or the method
                // returns without handing anything over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept only if it still points at the
                    // service's current item. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri; for example, an item with uri X playing at
                    // index 4 is found at index 2 in the new list.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found, -1, is not applied, so the new playlist keeps
                    // whatever index it was built with.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copies the service's play state so rows and saved state reflect what is really
                // playing.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist. LOADED also
         * saves it again, while EXPANDED hides the spinner; PLAYLIST_NOT_LOADED falls back to
         * expanding from resources, and ERROR hides the spinner for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous local playlist. A service with no playlist also counts as a match.
                final boolean servicePlayingSamePlaylist = playerService != null &&
                                                           (playerService.getPlaylist() == null ||
                                                            playerService.getPlaylist().isSamePlaylist(playlist));

                // Modes from preferences override whatever the loaded file carried, so the user's
                // current shuffle and repeat choice wins.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the result back through this static accessor, not through the
                // intent; null leaves the current playlist unchanged.
                final Playlist p = Audio199703_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();

                    // Hands the fresh instance over again even though syncWithServicePlaylist may
                    // have already done so, which also covers a service that had no playlist.
                    if (servicePlayingSamePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If paused, blink the time display.
                    if (playerService != null &&
                        isPlayingCurrentPlaylist() &&
                        playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except that no save is sent, since the
                // expand request already asked the manager to save.
                final boolean servicePlayingSamePlaylist = playerService != null &&
                                                           (playerService.getPlaylist() == null ||
                                                            playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist p = Audio199703_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (servicePlayingSamePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // Hidden whether or not the manager returned a playlist, so the spinner never
                // outlives the expansion.
                hideProgressIndicator();
            }
            else if (!"com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * One listener serves both buttons and is told apart by the which argument; the cancel
     * listener covers back-press and outside taps, which click neither button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step for ringtone types on devices where the app may not change system settings. The
     * type and index are stored, and on OK the system settings screen for this package opens. The
     * flow resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        // Will return in onActivityResult with the result of the write settings request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel, or any other outcome, drops the pending request so a later
                        // permission result cannot act on a stale index.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings grant is part of the install-time permissions, so the check
     * passes; from 23 on it is a separate user toggle queried through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                    pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. With storage permission already granted, setRingtone runs at
     * once for types 1, 2 and 3 and the pending state is cleared. Otherwise the permission is
     * requested with the type as request code, after a rationale dialog when Android asks for one,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(Audio199703.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio199703.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is read here, not type, because
                                        // the dialog callback runs later; the two hold the same
                                        // value unless another request has started since.
                                        ActivityCompat.requestPermissions(Audio199703.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio199703.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
     * Hands the item to SetRingtoneService after these checks: external storage must be mounted,
     * the index valid, the item not a live stream, and, for the ringtone type only, the device
     * must have telephony. Each failed check shows its own toast. Success or failure is reported
     * back through SetRingtoneReceiver.
     */
    private void setRingtone(final int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
    
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent i = new Intent(Audio199703.this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item, as in onPrepareDialog where
                        // asset paths are resolved against it.
                        i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clearing both pending fields first makes any other late callback fail its
        // pendingMetadataTask check.
        pendingMetadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closing and removing the progress dialog means the next showDialog creates a
                    // fresh one, so onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_INFO);

                    String newLine = System.getProperty("line.separator");

                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        // With no stream info the title is just the item title. With a stream song
                        // title, it becomes the item title, two line separators, and the song
                        // title.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from status, current and unique listeners,
                        // peak, maximum, and bitrate.
                        trackInfoShoutcast =
                            (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections for fresh results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the sections.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    final class AssetInfoCallback implements MetadataFetchTask.LoadListener {
        /**
         * Receives results for non-live tracks, both assets and remote files. The result is posted
         * to the main thread and shown only if a fetch is still pending for the same track, so a
         * cancelled or superseded request is ignored.
         */
        private Audio199703 main;
        private AudioItem ourTrackInfoItem;

        private AssetInfoCallback(Audio199703 main, AudioItem item) {
            this.main = main;
            ourTrackInfoItem = item;
        }

        @Override
        public void onLoaded(final ShoutcastInfo shoutcastInfo) {
            if (main.handler != null) {
                main.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AudioItem item = ourTrackInfoItem;
                        if (main.pendingMetadataTask != null &&
                            item.isSameTrack(main.pendingTrackInfoItem)) {
                            main.showTrackInfo(item, shoutcastInfo);
                        }
                    }
                });
            }
        }
    }

    class AssetErrorHandler implements Runnable {
        /**
         * Posted when an asset cannot be opened; it closes the progress dialog and reports the
         * failure.
         */
        private Audio199703 main;
        private AudioItem ourTrackInfoItem;

        AssetErrorHandler(Audio199703 main, AudioItem item) {
            this.main = main;
            ourTrackInfoItem = item;
        }

        @Override
        public void run() {
            main.removeDialog(DIALOG_GETTING_INFO);
            Toast.makeText(main, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    final class MetadataCallback implements MetadataFetchTask.LoadListener {
        /**
         * Receives live-stream metadata; same staleness check as AssetInfoCallback. An empty or
         * null result also records the stream uri in lastBadHtml, so the next request for that
         * stream skips the fetch.
         */
        private Audio199703 main;
        private AudioItem ourTrackInfoItem;

        private MetadataCallback(Audio199703 main, AudioItem item) {
            this.main = main;
            ourTrackInfoItem = item;
        }

        @Override
        public void onLoaded(final ShoutcastInfo shoutcastInfo) {
            if (main.handler != null) {
                main.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AudioItem item = ourTrackInfoItem;
                        if (main.pendingMetadataTask != null &&
                            item.isSameTrack(main.pendingTrackInfoItem)) {
                            // Remember the stream whose status could not be read so it isn't fetched again.
                            if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                main.lastBadHtml = item.uri;
                            }
                            main.showTrackInfo(item, shoutcastInfo);
                        }
                    }
                });
            }
        }
    }

    class NoItemHandler implements Runnable {
        /**
         * Posted when the progress dialog is prepared with no pending track; it closes the dialog
         * and reports the failure.
         */
        private Audio199703 main;

        NoItemHandler(Audio199703 main) {
            this.main = main;
        }

        @Override
        public void run() {
            main.removeDialog(DIALOG_GETTING_INFO);

            Toast.makeText(main, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class MetadataLoaderTask extends AsyncTask {
        /**
         * Set by the cache ServiceConnection before execute; doInBackground reads its fields from
         * the worker thread.
         */
        Audio199703 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged;

            if (owner.playlist != null &&
                owner.cacheService != null) {
                boolean keepDownloaded = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (owner.playerService != null) {
                    // Only when the service holds this same playlist does its current item
                    // identify a row.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    // When the playlists differ, both later branches fail on samePlaylist, so the
                    // comparison with the empty item never decides anything.
                    AudioItem current = samePlaylist ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    playlistChanged = false;
                    // Each iteration checks for cancellation, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameTrack(current);
    
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // Example: a track marked downloaded whose file is gone, or any
                                // downloaded track while caching is disabled, gets its flag
                                // cleared, and its row changes.
                                if (cacheItem.downloaded &&
                                    !(keepDownloaded && owner.isItemCached(url))) {
                                    owner.cacheService.setDownloaded(url, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start only when auto-download is on and the item is
                                // a downloadable, non-live file. Starting a download is not
                                // counted as a change.
                                if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!samePlaylist || !currentItem)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Runs even when the cache had no entry for the uri, so the current
                            // track always gets its live state.
                            if (samePlaylist && currentItem) {
                                if (owner.playerService.isPlaying()) {
                                    if (owner.playerService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    }
                                    else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                }
                                else if (owner.playerService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded status is checked.
                    int count = owner.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url) &&
                                owner.cacheService.getItem(url).downloaded &&
                                !(keepDownloaded && owner.isItemCached(url))) {
                                owner.cacheService.setDownloaded(url, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                playlistChanged = false;
            }
            // Boxed because the raw AsyncTask works with Object results.
            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() &&
                playlistChanged &&
                owner.recyclerView != null) {
                RecyclerView.Adapter cacheAdapter = owner.recyclerView.getAdapter();
                if (cacheAdapter != null) {
                    cacheAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Plays a row only when the adapter has an item there and the service is connected. It marks
     * the index on the local playlist, gives the playlist to the service, and sends the play
     * action with the index. The same intent is bound if the connection is not live, otherwise the
     * seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is recorded even when nothing can be played, so the row selection moves
            // anyway.
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;

        // recyclerView is assumed non-null here; onCreate sets it.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null) {
            selectedItem = (AudioItem) a.getItem(index);
        }

        if (selectedItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);

            Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Title view is looked up again on the next update.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBoundFlag = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int item) {
        // Negative positions are ignored.
        if (item >= 0) {
            playTrack(item);
        }
    }

    /**
     * Swaps the refresh action for an indeterminate progress view. Before the menu exists, the
     * request is only remembered in progressPending.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears the flag even when there is no menu item, so a spinner requested earlier does not
     * appear later.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Quietly does nothing if the layout has no current-time view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist, so another screen's playback leaves the play button showing
     * here. Missing button references are looked up on demand.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Show pause only while our own playlist is playing.
        if (isPlaying &&
            isPlayingCurrentPlaylist()) {
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton = (ImageButton) findViewById(R.id.play);
                if (playButton != null) {
                    playButton.setVisibility(View.GONE);
                }
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton = (ImageButton) findViewById(R.id.pause);
                if (pauseButton != null) {
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton = (ImageButton) findViewById(R.id.play);
                if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton = (ImageButton) findViewById(R.id.pause);
                if (pauseButton != null) {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // The local playlist replaces the service's before play, so Play always plays
                    // this screen's list.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;

                    Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // The current index goes along as the track to play, or 0 without a playlist.
                    // PLAYER_TYPE is always 0 here, as in onStart.
                    playIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Send step to the player or update our playlist accordingly.
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist has already proved playerService non-null.
                    Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(prevIntent);
                }
                else {
                    // When the service is on another playlist, only the local selection moves and
                    // the rows are redrawn; no playback starts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Send step to the player or update our playlist accordingly.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setter before the SAVE intent is
        // sent; the same static slot is read back by getPlaylist in the receiver.
        Intent i = new Intent("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.action.SAVE", null, this, Audio199703_PlaylistManager.class);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio199703_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Re-finds the seek bar every call. It is enabled only while the service holds this playlist:
     * the maximum becomes the duration, and position and duration show as text, or 0:00 for -1.
     * Polling starts when playing, and the play/pause buttons are updated. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is fetched only when trackTitleView is null, which is the case
                    // after onStop or playTrack reset it.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        // Update time display.
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // This post starts a new one-second progressUpdater chain.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // A service with no track shows an empty bar but stays enabled.
                    seekBar.setProgress(0);
                }
        
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String text) {
        // Stored before the view check so the text survives in saved state even if the view is
        // missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as context and as both listeners;
            // later refreshes only swap the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199703));
            } else {
                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }

            // Restore list scroll position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // "listIndex" is the first fully visible row saved by savePlaylistState in this
                // activity's own preferences.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play needs both a playlist and a service. Track 0 plays if the service is
            // stopped, or paused on another playlist; a pause on this playlist is left alone. The
            // flag is cleared either way.
            if (autoPlayPending &&
                playlist != null &&
                playerService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !samePlaylist)) {
                    // Automatically play first track in list.
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only tints it active; every other mode resets the
        // icon and tints it inactive.
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the normal icon, and its
        // second setColorFilter replaces the theme-color filter, so it ends in activeColor.
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // Applies a shuffle mode to the local playlist, reshuffling it on SHUFFLE, and to the
        // service's copy, which is reshuffled only if hasSameOrder says it differs from the local
        // order. The mode is then shown, persisted under PLAYLIST_MODE and announced when
        // toastString is non-empty; menu callers pass null for no toast.
        if (playlist != null) {
            // Store it in local playlist member.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Store it in service too.
        Playlist servicePlaylist = playerService == null ? null : playerService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator.
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so loadShuffleMode sees the new value right away.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null &&
            toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * persists it under REPEAT_MODE. A null or empty toastString shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update indicator.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null &&
            toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty builder carries
     * the cache key, current modes and this class name and is handed over through the static
     * setter. The intent carries the array ids and asks for a save afterwards. The spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199703_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio199703/playlist_673933_627090_199703";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio199703_PlaylistManager.setPlaylist(builder.build());

        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199703_track_files);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199703_track_titles);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199703_track_descriptions);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199703_track_types);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showProgressIndicator();
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf never returns null and throws on an
     * unknown stored name, so the fallback chain below runs only when prefs is null: the playlist
     * first, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back on the playlist or the service.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fall back on the playlist or the service.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), to this activity's
     * private preferences. With a playlist it also saves the player state name and current index.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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
     * Checks the cache's file path on disk; it is false without a cache service or with an empty
     * uri.
     */
    private boolean isItemCached(String url) {
        return cacheService != null &&
               url != null &&
               url.length() > 0 &&
               new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (playerService != null &&
                playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without voice telephony.
     */
    private boolean isPhoneCapable() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Empty or null strings show nothing.
     */
    private void showToast(String toastString) {
        if (toastString != null &&
            toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio199703.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigator with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * False for a null uri; otherwise true unless the uri is the last one that returned no
     * metadata.
     */
    private boolean hasHtmlChanged(String h) {
        return h != null && !h.equals(lastBadHtml);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null &&
            playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is also hidden on devices without telephony, matching the check in
            // setRingtone.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent;
                        if (playlist != null) {
                            // playlist.getItem is called without isValidIndex here; a null item
                            // gives the error toast.
                            AudioItem sharedItem = playlist.getItem(index);
                            if (sharedItem != null) {
                                String sharedText = describeItem(sharedItem);
                                // Fallback share text built from the app name when the description
                                // comes out empty.
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(Audio199703.this, appId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else {
                                Toast.makeText(Audio199703.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(Audio199703.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(index);
                        if (requestedItem != null) {
                            requestedItem.type.isLiveStream();
                            pendingTrackInfoItem = requestedItem;
                            // Only records the item; preparing the progress dialog is what starts
                            // the fetch.
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            // With the cache bound, prefetch (11) and download (12) call
                            // startDownload and differ only in its third argument. Without it, a
                            // DOWNLOAD intent is sent whose AUTOPLAY extra is true for 11 and
                            // false for 12.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of this playlist
                    // in the service.
                    if (playerService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (playerService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);

                        Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean cacheStatusUpdated;
                        // On the current track the service seeks to 0 and the cached progress is
                        // reset. On another track only the cached progress is reset, and without a
                        // cache service nothing changes and no redraw happens.
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            // Restart the current track from the beginning.
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            cacheStatusUpdated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            cacheStatusUpdated = true;
                        }
                        else {
                            cacheStatusUpdated = false;
                        }

                        if (cacheStatusUpdated) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent goes to the cache service.
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            done = true;
        }
        else {
            done = super.onContextItemSelected(item);
        }
        return done;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199703_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        boolean restoredTrackInfo;

        // Everything read here is written under the same keys in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request or an open dialog counts as restored track info, which
            // changes the max age passed to loadPlaylist below.
            restoredTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoredTrackInfo = false;
        }

        autoPlayPending = false;

        // If the manager is still loading or expanding from a previous instance, no new request is
        // sent; its broadcast will reach this instance once onStart registers the receiver.
        if (!Audio199703_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199703_track_types, R.array.Audio199703_track_files);
            // While track info is being restored, max age 0 is passed instead of one day.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reuse a saved playlist for up to a day, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built synchronously, so it can be shown at once without
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio199703/playlist_673933_627090_199703";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                                                                             R.array.Audio199703_track_files,
                                                                             R.array.Audio199703_track_titles,
                                                                             R.array.Audio199703_track_descriptions,
                                                                             R.array.Audio199703_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // After recreation the saved flags are kept; on a fresh start both are computed from
            // the arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio199703_track_types,
                                                                               R.array.Audio199703_track_files);
            }

            if (Audio199703_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The cast assumes WINDOW_SERVICE returns a WindowManager, which Android guarantees for an
        // activity.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 takes the colors from the toolbar theme until a palette swatch arrives.
        applyThemeColors(-1);
    }

    // Colors the player controls; -1 takes the color from the toolbar theme.
    private void applyThemeColors(int color) {
        // A resource id of 0 means the theme has no toolbar_theme, and the defaults stay. Example:
        // a theme with white toolbar text makes activeColor white, and inactiveColor becomes that
        // theme's secondary text color.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = color;
        }

        // inactiveColor starts as activeColor so it is never left stale when no theme is found.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start inactive; updateShuffleIndicator and updateRepeatIndicator recolor
        // them for the actual modes.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int readyColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            // The cast assumes the inflated control bar root is a LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(readyColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
            case DIALOG_GETTING_INFO:
                ProgressDialog mDialog = new ProgressDialog(this);
                dialog = mDialog;
                mDialog.setMessage(getString(R.string.getting_track_info));
                mDialog.setIndeterminate(true);
                mDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Without a pending task the cancel does nothing more, for example
                                // after showTrackInfo has already cleared it.
                                if (pendingMetadataTask != null) {
                                    pendingMetadataTask.cancel(true);
                                    pendingMetadataTask = null;
                                    pendingTrackInfoItem = null;

                                    removeDialog(DIALOG_GETTING_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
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
                }
                else {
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
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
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
                }
                else {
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
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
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
                }
                else {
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
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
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
                else {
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
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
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
                            // Posted so the scroll runs after the dialog has laid out; scrolling
                            // before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get stream metadata unless this uri last returned nothing; then the
                // dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (hasHtmlChanged(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataCallback(this, item));
                        pendingMetadataTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    AssetInfoCallback assetInfoCallback = new AssetInfoCallback(this, item);
                    // Assets are read through a file descriptor from the app's assets, while other
                    // files go to RemoteInfoTask by uri. Both report through AssetInfoCallback.
                    if (item.isAsset()) {
                        AssetInfoTask infoRetriever = new AssetInfoTask(assetInfoCallback);
                        pendingMetadataTask = infoRetriever;
                        try {
                            // Asset paths are relative to the playlist folder, if there is one.
                            String targetPath = item.uri;
                            if (playlist != null) {
                                String targetFolder = playlist.folder;
                                if (targetFolder != null && !"".equals(targetFolder)) {
                                    // Example: folder "tracks" and uri "a.mp3" open
                                    // "tracks/a.mp3"; a null or empty folder leaves the uri as is.
                                    targetPath = targetFolder + "/" + targetPath;
                                }
                            }

                            infoRetriever.execute(new AssetFileDescriptor[]{getAssets().openFd(targetPath)});
                        } catch (IOException e) {
                            // A missing asset clears the pending state and posts
                            // AssetErrorHandler, which removes the progress dialog and shows the
                            // error after preparation has finished.
                            e.printStackTrace();

                            pendingMetadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorHandler(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask infoRetriever = new RemoteInfoTask(assetInfoCallback);
                        pendingMetadataTask = infoRetriever;
                        infoRetriever.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new NoItemHandler(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem subitem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int subItemId;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subitem = repeatSubmenu.findItem(subItemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.share:
                String sharedText = "";

                if (playerService != null &&
                    playerService.hasTrack()) {
                    String nowPlayingText = playerService.getNowPlayingText();
                    if (nowPlayingText != null &&
                        nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.hasShareableUri()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1) {
                    sharedText = describeItem(playlist.getCurrentItem());
                }
                // Empty text covers no service track and no current local item.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(Audio199703.this, appId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);

                done = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it once
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                done = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            default:
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
            !serviceBoundFlag) {
            serviceBoundFlag = true;
            Intent playIntent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter1.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter1.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter1.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter1);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev627090.app673933.Audio199703.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter3);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio199703_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // One day.
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Skipping the save while the manager is saving avoids a second SAVE request for the same
        // file.
        if (playlistExpandable &&
            !Audio199703_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBoundFlag is reset only together with an actual unbind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBoundFlag = false;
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

        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer and any metadata fetch are stopped so nothing posts into a destroyed
        // activity, and the service reference is dropped.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackInfoItem = null;

        playerService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
