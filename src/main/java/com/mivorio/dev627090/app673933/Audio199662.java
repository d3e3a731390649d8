/*
 * Shows an audio playlist in a RecyclerView with player controls, and drives a bound AudioService
 * by sending it action intents for play, pause, stop, previous and next. The seek bar, title and
 * buttons follow the service through broadcasts that arrive only while the activity is started.
 * The playlist is built straight from resource arrays, or is loaded, expanded and saved by
 * Audio199662_PlaylistManager, which reports back by broadcast. A bound AudioCacheService handles
 * downloads, and CacheSyncTask reconciles its entries with the playlist. Services are bound and
 * receivers registered in onStart and released in onStop, while shuffle and repeat modes persist
 * in shared preferences.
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
 * The three listener interfaces are served by this activity itself: onClick handles the control
 * buttons found in onCreate, onItemClick handles taps on playlist rows, and
 * onCreateTrackContextMenu builds the long-press menu. The adapter gets this activity for its
 * callbacks when updateAdapter constructs it.
 */
public class Audio199662
    extends MivorioActivity
    implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle. Preparing the
     * spinner dialog starts the track-info fetch, and the fetch result is then shown in the
     * featuredTrack dialog.
     */
    static interface ID
    {
        static final int featuredTrack = 0x02;
        static final int spinner = 0x03;
    }

    /**
     * Context menu group ids. Each menu entry's item id carries the playlist index, so
     * onContextItemSelected dispatches on the group and reads the track from the item id. The
     * literals 11, 12, 13 and 19 used in onCreateTrackContextMenu equal download_with_play,
     * download, download_cancel and delete_cached_copy.
     */
    static interface GroupID
    {
        static final int ringtone = 0x01;
        static final int notification = 0x02;
        static final int alarm = 0x03;
        static final int share = 0x04;
        static final int track_info = 0x06;
        static final int download_with_play = 0x0b;
        static final int download = 0x0c;
        static final int download_cancel = 0x0d;
        static final int play = 0x0e;
        static final int queue = 0x0f;
        static final int pause = 0x10;
        static final int stop = 0x11;
        static final int restart = 0x12;
        static final int delete_cached_copy = 0x13;
    }

    /**
     * Static, so one instance serves every Audio199662 object; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();
    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is a separate store
     * from getPreferences, which savePosition and updateAdapter use for the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev627090.app673933.AudioActivity";
    private static boolean defaultEnabled = true;
    /**
     * Set by onToolbarSwatchReady only when it receives a colour other than -1, and painted as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private TextView titleText;
    /**
     * Looked up again by every updateSeekBar call and set to null in onStop; a null seekBar ends
     * the once-a-second progressRunnable loop.
     */
    private SeekBar seekBar;
    private TextView positionText;
    private TextView totalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it stays null before
     * the first connection; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private boolean retainingInstance;
    /**
     * Runs while playback is paused so the current time flashes. It is started when the service
     * reports Paused and stopped on Playing, Preparing and Stopped, where positionText is also
     * forced visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current position text
            if (positionText != null) {
                // blinkVisible starts false, so the first tick hides the text and each later tick
                // reverses the previous one.
                if (blinkVisible) {
                    positionText.setVisibility(View.VISIBLE);
                } else {
                    positionText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * True when a progress spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu consumes it, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager service (true) or is built directly
     * from resources (false). onRestart and onStop only talk to the manager when it is true.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * True while the featuredTrack dialog should be showing. Its OK and cancel handlers clear it,
     * and it is saved so a recreated activity shows the same data.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog and saved and
     * restored through the bundle. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
     * scrollTo once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending; onCreate restores it
     * from the bundle and then asks the manager for a fresh load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Holds the running info fetch so the spinner's cancel handler and onDestroy can cancel it.
     * showTrackInfoDialog and the failure paths reset it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream URI. It is only restored from the bundle here,
     * under the key "LastBad7Html".
     */
    volatile String lastHtml;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo.
     */
    int appNameRes = -1;
    /**
     * Pending ringtone operation: 1 ringtone, 2 notification, 3 alarm, and -1 for none. The same
     * number is used as the runtime permission request code, so onRequestPermissionsResult can map
     * it back to a RingtoneManager type.
     */
    private int pendingType = -1;
    /**
     * Playlist index for the pending ringtone operation, -1 when none; it is paired with
     * pendingType and cleared together with it.
     */
    private int pendingIndex = -1;
    private CacheLoader cacheLoader;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;
    /**
     * Placeholder that applyTheme overwrites. It tints play, pause, previous, next, the title,
     * both time texts and whichever mode indicator is active.
     */
    private int activeColor = -536870913;
    /**
     * Tint for a mode indicator that is off. applyTheme sets it to the toolbar theme's secondary
     * text colour, or to activeColor when no theme attribute resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind request in
     * flight so onStart does not issue a second one before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries, and the matching handlers in
     * onContextItemSelected check them again. showShareOption controls the toolbar share action.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareOption = true;
    /**
     * Background reconciliation run after each cache service connection; onStop cancels it and
     * clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Dialog work
     * from fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    /**
     * Builds the share and now-playing text for an item: the title plus a bracketed list of
     * whichever of artist, album and year exist, with the URI appended for live streams. For
     * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". The
     * result is then formatted into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean hasTitle;
        boolean hasArtist;
        boolean hasAlbum;

        // Stays empty for a null item, which still goes through listening_to at the end.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                // hasTitle records whether a year is present; the title was already checked as
                // non-empty above, and every later hasTitle branch appends the year.
                hasTitle = year != null && year.length() > 0;

                // Is there any extra information?
                if (hasArtist || hasAlbum || hasTitle) {
                    // Yes, so combine title with whatever extra information exists
                    description = title + " (";
                    if (hasArtist) {
                        // Artist exists
                        description += artist;
                        if (hasAlbum) {
                            // Album also exists
                            description += ", " + album;
                        }
                        if (hasTitle) {
                            // Year also exists
                            description += ", " + year;
                        }
                    }
                    else {
                        // Artist does not exist
                        if (hasAlbum) {
                            // ...but album does
                            description += album;
                            if (hasTitle) {
                                // Year also exists
                                description += ", " + year;
                            }
                        }
                        else {
                            // Neither artist nor album exists, so description must be year
                            description += year;
                        }
                    }
                    // Only reached when at least one of artist, album or year exists, so the
                    // brackets never enclose an empty string.
                    description += ")";
                }
                else {
                    // No extra information, so just use title
                    description = title;
                }

                // Live stream text ends with the stream URI after a space, e.g. "Station (Artist)
                // " followed by the URI, so a share shows where to listen.
                if (item.type.isLiveStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                // With no title, the bare URI becomes the description; with neither a title nor a
                // URI it stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The only return, so every caller receives the listening_to wrapped form, even for a null
        // item.
        return getString(R.string.listening_to, description);
    }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager are set up before any playlist is built because
     * updateAdapter needs them. The saved state is read before loading because it decides the
     * maximum playlist age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199662_activity_title);

        // Inflate the stub for the player controls so we can get access to the buttons
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout instead
            // of being renamed.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Assign click listeners to the buttons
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

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself, so
        // it can skip re-measuring.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 is the "not yet resolved" marker.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameId(this);
        }

        // Are we recovering a previous state?
        boolean reloadTrackInfo = false;
        // Restores the track-info state, the title, and the progress and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Yes, so retrieve the show information
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // We were probably loading content when paused, so retrieve the details
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null fetching item means a track-info fetch was interrupted by recreation, and
            // this flag makes the playlist load below use a maximum age of 0.
            reloadTrackInfo = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set the title
            statusText = savedInstanceState.getString("StatusText");
            // Reapplied here because the title view starts with its layout text after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Are we meant to be showing a progress indicator?
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any earlier refresh request is cleared at every creation.
        refreshPending = false;

        // Are we in the process of loading a playlist?
        if (!Audio199662_PlaylistManager.isLoading(this)) {
            // No, so load the playlist we need
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199662_track_types, R.array.Audio199662_track_files);
            if (playlistExpandable) {
                // The playlist can be expanded, so start loading it
                needRefreshAction = true;
                // The age is 24*60*60*1000 = 86,400,000 ms (one day) normally, and 0 when track
                // info is being shown or reloaded.
                loadPlaylist((showingTrackInfo || reloadTrackInfo) ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                // The playlist cannot be expanded, so build it from the resources
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                // The same cache key is used in refreshPlaylist, so both paths build playlists
                // under one key.
                expander.cacheKey = "Audio199662/playlist_673933_627090_199662";
                // addTracks returns the expander to keep using, so its result is reassigned before
                // the remaining fields are set.
                expander = expander.addTracks(this, R.array.Audio199662_track_files, R.array.Audio199662_track_titles, R.array.Audio199662_track_descriptions, R.array.Audio199662_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The shuffle and repeat modes come from the shared preferences file so a new
                // playlist starts in the user's last modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The list is shown at once, because the manager service plays no part in this
                // branch.
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // We are loading the playlist so retrieve the state in memory
            if (savedInstanceState == null) {
                // Only recomputed on a fresh start; after recreation the bundle already supplied
                // playlistExpandable and needRefreshAction.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199662_track_types, R.array.Audio199662_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if it is still expanding, and if so show the progress indicator
            if (Audio199662_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the content advertisements
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, which leaves rotation at -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the colours from the toolbar theme attribute;
        // onToolbarSwatchReady later calls it again with a real colour.
        applyTheme(-1);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission, which passes the pending type
     * as the code. A grant maps each code to its RingtoneManager type and applies it to
     * pendingIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant result array counts as a refusal, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending operation is cleared whatever the outcome, including for unrelated request
        // codes passed to super.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Everything onCreate reads back is written here, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // In case we create a new instance before the content has loaded, save whatever is being processed
        if (gettingTrackInfoItem != null) {
            // Only written when a fetch is pending; onCreate treats a missing key as no fetch.
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // captured value is saved below.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so that a spinner requested before the menu existed is still shown after
        // recreation.
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Only calls super; all restoration happens in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the layout to the base class. It must contain the ids looked up later, such as
     * recycler, music_controls and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the toolbar menu. The share action is pinned to the bar or removed, and the refresh
     * item is kept only for expandable playlists. The refresh item is stored in refreshMenuItem so
     * startProgress can swap in an indeterminate progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item gets SHOW_AS_ACTION_ALWAYS and the share icon.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner that was requested before this menu existed.
            if (progressPending) {
                startProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. For example, a stored SHUFFLE checks
     * shuffle_mode_on, and ALL_TRACKS checks repeat_mode_all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode without its own case falls back to checking repeat_mode_off.
                repeatMode = getRepeatMode();

                final int subMenuId;
                switch (repeatMode) {
                case OFF:
                    subMenuId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    subMenuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    subMenuId = R.id.repeat_mode_all;
                    break;

                default:
                    subMenuId = R.id.repeat_mode_off;
                    break;
                }

                item = subMenu.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Share, stop, refresh, goto_current_track and the three repeat entries
     * (when a playlist exists) are consumed here. The shuffle entries leave consumedEvent false,
     * so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        String body;
        Intent intent;

        boolean consumedEvent = false;
        switch (itemId) {
        // The share text is chosen in priority order: the service's now-playing text, then the
        // local playlist's current item, then the app name.
        case R.id.share:
            //
            // Let the user share the information about what track we are listening to
            //
            body = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The service's placeholder text (the no_track string) is not shared as a track.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, title);
                }
                // Live streams get their URI appended, just as buildNowPlayingText does for
                // playlist items.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()){
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used when the service has no track but the local playlist has a current index.
                body = buildNowPlayingText(playlist.getCurrentItem());
            }
            // An empty body falls back to listening_to formatted with the app name.
            if (body.length() == 0) {
                body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(intent);
            consumedEvent = true;
            break;

        // Sends the stop action to the running service class; the UI waits for the STATE_CHANGED
        // broadcast before changing.
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            consumedEvent = true;
            break;

        // The scroll position is saved before the refresh so that updateAdapter can return to the
        // same row once the expanded playlist arrives.
        case R.id.refresh:
            savePosition();
            refreshPlaylist();
            consumedEvent = true;
            break;

        // Both shuffle entries go through setShuffleMode, which also persists the choice and
        // updates the indicator.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat entries are consumed only when a playlist exists; otherwise the item falls
        // through to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumedEvent = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumedEvent = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumedEvent = true;
            }
            break;

        // Only shows a toast; it does not scroll the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumedEvent = true;
            break;
        }

        if (!consumedEvent) {
            consumedEvent = super.onOptionsItemSelected(item);
        }

        return consumedEvent;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. The
     * result code is ignored, and the permission is checked directly instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                // The user granted us permission, so repeat the storage/change operation
                if (pendingType != -1 && pendingIndex != -1) {
                    // With write access granted, the pending operation continues to the storage
                    // permission step using the stored type and index.
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else {
                // Clear the pending operation so we don't try to repeat it if we're paused and then resumed
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null string that differs from lastHtml. A null URI therefore yields
     * false, and onPrepareDialog then shows the item's own info with no fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Creates the two managed dialogs. trackInfoView is kept so that onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case ID.featuredTrack:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not bring the dialog back.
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

        case ID.spinner:
            // Indeterminate spinner shown while track info is fetched; its preparation in
            // onPrepareDialog starts the actual fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog so that the next
                    // showDialog builds a fresh one. When no task is running, the cancel does
                    // nothing here.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(ID.spinner);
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
     * For featuredTrack, fills the views from the trackInfo fields. For spinner, starts the fetch
     * that matches where the item's audio comes from.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID.featuredTrack) {
            // The dialog is only filled while showingTrackInfo is set and the view exists;
            // otherwise it keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                // An empty or missing title shows the track_has_no_title string instead of a
                // blank.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections each follow one rule:
                // the heading, separator line and text are shown together when the value is
                // non-empty, and all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling immediately could be limited by the old content height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ID.spinner) {
            // Preparing the spinner is what starts the fetch. onContextItemSelected sets
            // gettingTrackInfoItem and then calls showDialog(ID.spinner).
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // How we handle this next step depends on where the content comes from
                if (item.type.isLiveStream()) {
                    // Live streaming - get metadata
                    String uri = item.uri;
                    // A live stream with a new URI gets fetched metadata; otherwise its dialog is
                    // shown at once with empty stream info.
                    if (isNewHtml(uri)) {
                        // Go retrieve information about the live stream
                        gettingTrackInfoItem = item;
                        // Audio199662$16 is built from this activity and the item, and
                        // MetadataFetchTask is given it as the listener.
                        Audio199662$16 listener = new Audio199662$16(this, item);
                        MetadataFetchTask metaTask = new MetadataFetchTask(listener);
                        // Stored before execute so the spinner's cancel handler can cancel it.
                        trackInfoTask = metaTask;
                        // Kick off the task to retrieve the track info
                        metaTask.execute(uri);
                    }
                    else {
                        // Otherwise just show whatever information we have for the item
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Go retrieve information about the loaded track
                    gettingTrackInfoItem = item;
                    // One callback serves both the asset and the remote task for non-stream items.
                    Audio199662$17 callback = new Audio199662$17(this, item);
                    // Asset paths are prefixed with the playlist folder when one is set. For
                    // example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                    // empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder == null || "".equals(folder)) {
                                uri = item.uri;
                            }
                            else {
                                uri = folder + "/" + item.uri;
                            }
                            // openFd throws IOException for a missing asset, which lands in the
                            // catch below.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            // On failure the fetch state is cleared, and Audio199662$18, built
                            // from this activity and the item, is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio199662$18(this, item));
                            }
                        }
                    }
                    else {
                        // Anything that is neither a stream nor an asset is fetched from its URI
                        // by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no item to fetch, Audio199662$19 is posted to the handler instead.
                if (handler != null) {
                    handler.post(new Audio199662$19(this));
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row's index as its item id so
     * onContextItemSelected can find the track again.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no entries at all, not even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            int itemIndex = position;
            AudioItem item = playlist.getItem(itemIndex);

            // Set the menu or submenu title
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry only appears when the item exists; a null item gets the
                // generic header and no info entry.
                menu.add(GroupID.track_info, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the basic items
            if (showRingtone && hasPhoneRadio()) {
                // The ringtone entry also needs a phone radio; hasPhoneRadio reports false only
                // for PHONE_TYPE_NONE.
                menu.add(GroupID.ringtone, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(GroupID.notification, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(GroupID.alarm, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(GroupID.share, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Cache entries are offered only for downloadable items while the cache service is
            // bound. Which entries appear depends on the item's cache state.
            if (item != null && item.isDownloadable() && audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    // A queued or downloading item only offers cancel (group 13).
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isCached(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    // Otherwise both a plain download (12) and a download that starts playback
                    // (11) are offered.
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    /**
     * Dispatches on the entry's group id and reads the playlist index from its item id. Groups not
     * listed fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // An item id of -1 skips the switch and goes straight to super.
        if (itemIndex != -1) {
            boolean functionComplete = true;
            switch (item.getGroupId()) {
            case GroupID.track_info:
                if (playlist != null) {
                    AudioItem source = playlist.getItem(itemIndex);
                    if (source != null) {
                        source.type.isLiveStream();
                        // The item is recorded before showDialog, because onPrepareDialog reads
                        // gettingTrackInfoItem to start the fetch.
                        gettingTrackInfoItem = source;
                        showDialog(ID.spinner);
                    }
                }
                break;

            // The play and queue groups both start playback of the chosen track.
            case GroupID.play:
                playTrack(itemIndex);
                break;

            case GroupID.queue:
                playTrack(itemIndex);
                break;

            case GroupID.pause:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the chosen row is the current track of
                    // the playlist the service is playing.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GroupID.stop:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        // Update of button states is done by the broadcast receiver
                    }
                }
                break;

            case GroupID.restart:
                if (audioService != null && playlist != null) {
                    boolean updateUI = false;
                    // A restart of the current track seeks the service to 0. In both branches the
                    // cache service's saved progress for the URI is reset to 0 and the list is
                    // refreshed.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        updateUI = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        updateUI = true;
                    }
                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GroupID.ringtone:
                if (showRingtone) {
                    // Each ringtone, notification and alarm entry runs a two-step permission
                    // chain. Without write-settings access the system screen is opened first
                    // (result code 50); afterwards the storage permission is requested, and
                    // setAsRingtone runs once both are held.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;

            case GroupID.notification:
                if (showNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;

            case GroupID.alarm:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;

            case GroupID.download_with_play:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    // Downloads are started only for downloadable, non-stream items. The third
                    // startDownload argument is true here and false for the plain download,
                    // matching the AUTOPLAY extra below.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(cacheItem.uri, false, true);
                        }
                        else {
                            // Try again to start the cache service and initiate a download
                            Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // When the cache service is not bound, an explicit DOWNLOAD intent
                            // starts it and carries the URI and the autoplay choice.
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case GroupID.download:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same as the entry above, but without autoplay.
                            audioCacheService.startDownload(cacheItem.uri, false, false);
                        }
                        else {
                            // Try again to start the cache service and initiate a download
                            Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it nothing happens and no intent is
            // sent.
            case GroupID.download_cancel:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(itemIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                }
                break;

            // Deleting falls back to a DELETE intent when the cache service is not bound.
            case GroupID.delete_cached_copy:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(cacheItem.uri);
                        }
                        else {
                            // Try again to start the cache service and initiate a deletion
                            Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case GroupID.share:
                if (showShare) {
                    String body;
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            // Compose formatted details of the playlist item if they exist
                            body = buildNowPlayingText(audioItem);
                            // The same app-name fallback as the toolbar share action.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            // Invoke the share mechanism
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

            // Marks the group as unhandled so the item is offered to super.
            default:
                functionComplete = false;
                break;
            }
            if (functionComplete) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Acquires everything onStop releases: both service bindings and the three broadcast
     * receivers. It then syncs the seek bar, which stays disabled until onServiceConnected calls
     * updateSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Binds the cache service with BIND_AUTO_CREATE, so the service is created when it is not
        // already running.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the service if it is running or needs to be run
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so that a second onStart does not bind
            // again before onServiceConnected sets serviceBound.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            // The START action is bound with player type 0, not with the playerType just read.
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            // Service broadcasts are only received between onStart and onStop; onServiceConnected
            // and updateSeekBar resync the UI after a gap.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results are delivered here. onRestart checks the manager status
        // directly to catch results sent while the activity was stopped.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists use the manager. EXPANDED triggers a new expansion, and SAVED
        // reloads with the one-day maximum age.
        if (playlistExpandable) {
            // Refresh the content adverts
            AdManager.refresh();

            // If the playlist manager is done then make sure the UI is updated with the playlist items
            PlaylistStatus status = Audio199662_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Saves the list position on every pause so that updateAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is kept across a configuration change.
        retainingInstance = false;
    }

    /**
     * Releases in step with onStart: both services are unbound, the sync task is cancelled, all
     * receivers are unregistered and the spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Save the playlist if it can download fresh copies
        if (playlistExpandable && !Audio199662_PlaylistManager.isSaving(this)) {
            // The playlist is handed to the manager to save unless a save is already in progress.
            savePlaylistState();
        }

        // Disconnect from the rest of the world
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulling titleText forces setTrackTitle to look the view up again, and nulling seekBar
        // ends the progressRunnable loop.
        titleText = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Stops the blink timer and cancels any pending fetch so neither touches the destroyed
     * activity's views.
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
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Stores the first fully visible row as "listIndex" in this activity's own preferences, plus
     * the player state and current track when a playlist exists. commit writes synchronously
     * before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the top line index in this activity's preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the preferences
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Kick off the background load
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.action.LOAD", null, this, Audio199662_PlaylistManager.class);
        // The same file name is used by savePlaylistState and refreshPlaylist, so load, save and
        // expand all act on one stored playlist.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199662_playlist.json");
        // The manager receives this age; onCreate passes 0 or 86,400,000 ms, and onRestart passes
        // 86,400,000 ms.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps in the new playlist afterwards, then
     * restores the saved scroll row. When refreshPending is set, it may also start the first
     * track.
     */
    private void updateAdapter() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199662));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Retrieve the top line index from the preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // With refreshPending set, track 0 is played when the service is stopped, or when it
            // is paused on a different playlist; it is then cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isCurrentPlaying) {
                    // If this playlist is different to the one being played and the service is paused,
                    // set the new tracks and start from the beginning
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Marks the position as current in the playlist, then sends the play action for that index,
     * but only when the adapter returns an item and the service is bound. recyclerView must
     * already be set, because its adapter is read without a check.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Update the current index of the playlist
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist with autoplay off and a start position of 0
                // before the play intent arrives.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index extra tells the service which entry of the playlist to play.
                intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleText makes the next updateSeekBar call set the title from the
                // service's now-playing text.
                titleText = null;
                // When not yet bound, the same play intent is used to bind; the connection
                // callback then syncs the UI instead of updateSeekBar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Connection to the playback service; onStart and playTrack bind through it. On connect it
     * syncs the seek bar, the blink state, the playlist and the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service object is read from the binder's serviceRef and cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused starts the blinking position text at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Apply the current playlist to the service if it has none, or adopt the service's playlist if it is the same
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist. One
                // holding the same playlist is adopted instead, so the activity and the service
                // share one object.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    // After this assignment both sides see the same current index and state
                    // changes.
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A pending refresh starts the first track as soon as the service is available.
                if (refreshPending) {
                    // Start the refreshed playlist from its first track
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect passes it the cache file name and starts a new
     * CacheSyncTask; a disconnect clears the bound flag and cacheLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file name passed here is specific to this activity's playlist.
            audioCacheService.playItem("Audio199662_cache.dat");
            // The task holds this activity in its activity field and reads the playlist and both
            // services from it on its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199662.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The parameter shares the field's name, so "this." picks the field. The view is looked up
     * again whenever the cached reference was cleared.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleText == null) {
            this.titleText = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(titleText);
        }
    }

    /**
     * setTotalTime and setCurrentTime cache their view on the first successful lookup and skip the
     * update when the view is missing.
     */
    private void setTotalTime(String totalTime) {
        if (totalText == null) {
            totalText = (TextView)findViewById(R.id.time_total);
        }
        if (totalText != null) {
            totalText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (positionText == null) {
            positionText = (TextView)findViewById(R.id.time_current);
        }
        if (positionText != null) {
            positionText.setText(currentTime);
        }
    }

    /**
     * Null or empty messages are ignored. A single Toast is reused, so rapid changes update one
     * toast instead of queueing several.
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
     * Reports a radio unless the telephony service says PHONE_TYPE_NONE; when that service is
     * unavailable the answer is true.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasRadio = false;
        }

        return hasRadio;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Callers here pass only the
     * three handled types; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        final String typeName;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Records the pending operation, then asks the user before opening the system screen where
     * this package can be granted write-settings access. Declining, any other button and
     * cancelling all clear the pending operation.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                // Result code 50 brings control back to onActivityResult, which
                                // rechecks the access and continues the chain.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * The same listener is attached to both buttons and tells them apart by the button value it
     * receives; back or outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmOptionListener, DialogInterface.OnCancelListener cancelOptionListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmOptionListener)
                .setNegativeButton(android.R.string.cancel, confirmOptionListener)
                .setOnCancelListener(cancelOptionListener)
                .create()
                .show();
    }

    /**
     * Stores the pending operation, then either runs it or asks for the storage permission. The
     * code passed to requestPermissions is the type (1, 2 or 3), which onRequestPermissionsResult
     * maps back.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                // After the user sees the explanation, try again to request the permission.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingType equals the type stored at the start of this
                                        // method, so the request code matches the direct path
                                        // below.
                                        ActivityCompat.requestPermissions(Audio199662.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With the permission already held, the type maps straight to a RingtoneManager type,
            // e.g. 2 gives TYPE_NOTIFICATION.
            switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared only on this immediate path; the request paths clear it when their result or
            // dialog choice arrives.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Validates and then hands the work to SetRingtoneService. Each refusal shows a toast: no
     * mounted external storage, no playlist, an invalid index, a live stream, or a ringtone on a
     * device without a phone radio. The service reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position leaves item null, which produces the
                // could_not_get_selected_item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Go handle the ringtone update in the background
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The playlist folder goes along with the item so the service can find
                        // asset files inside it.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the indeterminate spinner in place of the refresh item. When that item does not exist
     * yet, it only sets progressPending for onCreateOptionsMenu to act on later.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when there is no menu item, so a deferred spinner is also
     * dropped.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog renders. Artist, album and year are always
     * emptied, which hides those sections, and the description always comes from the item.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        String lineSeparator = System.getProperty("line.separator");
        String status;

        // info is compared by identity with ShoutcastInfo.empty(), so only that exact object
        // counts as having no stream data.
        if (info != null && info != ShoutcastInfo.empty()) {
            // A non-empty stream song title is placed under the item title after a blank line, for
            // example "Station", a blank line, then "Song".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status reads as online, and zero reads as offline.
            status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // Five lines: the online status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            trackInfoShoutcast = status + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch callbacks. The fetch state is cleared at once, so the spinner's cancel
     * handler no longer acts; the dialog switch is posted through the handler.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Put up a dialog showing whatever track info we got
                    removeDialog(ID.spinner);
                    showTrackInfo(item, info);
                    // Each new result opens the dialog scrolled to the top instead of a previous
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                    // view.
                    showDialog(ID.featuredTrack);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the playlist to the manager through its static setPlaylist before starting the SAVE
     * action, which uses the shared file name.
     */
    private void savePlaylistState() {
        // Start up the playlist manager
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.action.SAVE", null, this, Audio199662_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199662_playlist.json");
        Audio199662_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an expander with no tracks added and passes the resource array ids in the intent
     * instead, so the manager service can expand the playlist itself. The spinner stays up until
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199662_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199662/playlist_673933_627090_199662";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Passed through the manager's static setter rather than in the intent.
        Audio199662_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199662_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199662_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199662_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199662_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199662_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save the expanded playlist itself, which is why
        // the EXPANDED handler does not call savePlaylistState.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences file, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException for a stored name that is not a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist, service and SEQUENTIAL fallbacks apply only if no preferences object was
        // returned, since valueOf never returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // This is a safe default state
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, reading REPEAT_MODE with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // This is a safe default state
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode and optionally shows a toast. Menu choices pass null and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            // Turning shuffle on reshuffles the local playlist immediately; turning it off only
            // changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless its order already matches ours
                boolean newlyLoaded = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (newlyLoaded) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved under PLAYLIST_MODE, the key getShuffleMode reads back.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Same flow as setShuffleMode, but the service gets the mode through its own setter, and
     * nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * True only when the service is bound and plays a playlist the local one reports as the same.
     * Seeking, previous, next and the receivers all depend on it.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Works out activeColor and inactiveColor, then tints the controls. -1 takes the active colour
     * from the toolbar theme's text colour; any other value is used as given.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            // Get the default toolbar theme from the theme attribute
            int themeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                Context style = ThemeUtils.getThemedContext(this, themeRef);
                activeColor = ThemeUtils.getTextColor(style);
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor so it has a value even when the theme
        // attribute does not resolve.
        inactiveColor = activeColor;

        int primaryThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (primaryThemeRef != 0) {
            Context style = ThemeUtils.getThemedContext(this, primaryThemeRef);
            inactiveColor = ThemeUtils.getSecondaryTextColor(style, activeColor);
        }

        ImageView glyph;

        glyph = (ImageView)findViewById(R.id.play);
        if (glyph != null) {
            glyph.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        glyph = (ImageView)findViewById(R.id.pause);
        if (glyph != null) {
            glyph.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        glyph = (ImageView)findViewById(R.id.prev);
        if (glyph != null) {
            glyph.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        glyph = (ImageView)findViewById(R.id.next);
        if (glyph != null) {
            glyph.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        glyph = (ImageView)findViewById(R.id.indicator_shuffle);
        if (glyph != null) {
            glyph.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        glyph = (ImageView)findViewById(R.id.indicator_repeat);
        if (glyph != null) {
            glyph.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Redraws both indicators from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint. SHUFFLE keeps the
     * current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the repeat icon with the inactive tint, ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS the repeat icon, both of the latter with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
            case OFF:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            // The final SRC_IN filter replaces the one set just before it, so the icon ends up
            // tinted with activeColor.
            case ALL_TRACKS:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatImageView.setColorFilter(themeColor);
                repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Called with colours picked for the toolbar. An rgb of -1 leaves the control background
     * alone, and titleTextColor becomes the active colour through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {

        LinearLayout linearLayout;

        if (rgb != -1) {
            toolbarColor = rgb;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(titleTextColor);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Routes control button taps by view id. Play, pause and stop go to the service; previous and
     * next go to the service only when it is playing this playlist, and otherwise move the local
     * playlist.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When another playlist is playing, previous and next only move this playlist's
                // current index and redraw the list, without starting playback.
                if (isCurrentPlaying()) {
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
            } else if (itemId == R.id.next) {
                if (isCurrentPlaying()) {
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
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Re-finds the seek bar and syncs it with the service. It is enabled only while the service
     * plays this playlist, and then it gets the duration, position, times, title, a seek listener
     * and the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleText, set by playTrack and onStop, is the signal to take the
                    // title from the service.
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00"; a duration of -1 shows a total of
                    // "0:00".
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
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second refresh loop while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it plays this playlist;
                        // updates from setProgress report fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action required
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action required
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The seek bar is disabled while another playlist or no service is active, so it
                // cannot seek the wrong track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the seek bar and current time each second and reposts itself while the service keeps
     * playing. It stops when playback ends, the service is gone or seekBar has been cleared in
     * onStop.
     */
    private Runnable progressRunnable = new Runnable() {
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of the two buttons. Pause shows only while the service plays this
     * playlist; for example, playback of another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Show the pause button only while this playlist is the one playing
        boolean playVisible = !(isPlaying && isCurrentPlaying());

        // Play/pause button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. With no service playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist q = audioService.getPlaylist();
            if (q != null) {
                Playlist.prepare();
                // The current-track lookup only runs when the service's playlist does not match
                // the playlist field. It returns early, without handing anything over, when the
                // service plays a different playlist.
                if (!q.matches((Object) playlist)) {
                    if (!q.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the currently playing track is in the new playlist, then make it the current one
                    int index = q.getCurrentIndex();
                    // When the service playlist's current entry is not the service's current item,
                    // the item is searched for in the new playlist, first as the same item and
                    // then by URI; a null current item gives index -1.
                    if (index == -1 || !AudioItem.areSame(q.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Remember what the audio service thinks is the state and apply that to the playlist
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset to 0 along with the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android M no runtime grant exists for writing settings, so it is reported as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Mirrors the playback service into the UI. Every broadcast is ignored unless the service is
     * playing this activity's playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrentPlaying = isCurrentPlaying();

            if (isCurrentPlaying) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    // A missing or unknown state name ends handling; the list is not refreshed in
                    // that case either.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }

                    switch (state) {
                        // A pause leaves the position where it was and starts the blink timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        // Playing restarts the seek bar sync, which also reschedules the progress
                        // loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && positionText != null) {
                                blinkTimer.stop();
                                positionText.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Preparing shows the new title and resets the position to 0 before any
                        // progress arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && positionText != null) {
                                blinkTimer.stop();
                                positionText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && positionText != null) {
                                blinkTimer.stop();
                                positionText.setVisibility(View.VISIBLE);
                            }

                            // A stop clears a real title, but leaves the no_track placeholder
                            // untouched.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                    }

                    // Every handled state change redraws the list, so rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // An empty or missing now-playing text shows the no_track string.
                    if (title != null && title.length() != 0) {
                        // If the audio service is stopped and we've set some status text then clear the title
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // Show a message indicating there was an error
                    String error = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    // Errors replace the title text; a missing message changes nothing.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Result receiver for SetRingtoneService. Both the success and the error action simply show
     * the MESSAGE extra as a long toast.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action);
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion from resources, and ERROR with ERROR_EXPANDING removes the
     * spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out before the playlist field is replaced. It is true when
                // the service has no playlist or plays the old one, and always false with no
                // service, which keeps the setPlaylist call below off a null service.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist p = null;
                    p = audioService.getPlaylist();
                    isPlaying = p == null || p.isSamePlaylist(playlist);
                }
                // The stored modes are read first and then copied onto the loaded playlist, so the
                // user's choices override whatever was saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio199662_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service may keep its current track inside the new playlist before the
                    // list is redrawn.
                    syncServicePlaylist(playlist);

                    // Update the layout with the new playlist items
                    updateAdapter();
                    // After a load, the playlist is saved again and then handed to the service
                    // only when isPlaying was true.
                    updateModeIndicators();

                    // Resave the playlist
                    savePlaylistState();

                    // Apply the current playlist to the service, but ONLY if it is the same as what is already loaded
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the audio service position
                    updateSeekBar();

                    // A service paused on this playlist brings back the blinking time after the
                    // reload.
                    if (audioService != null && isCurrentPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources, which starts
                // the spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED, except that the manager saves the result itself and the spinner
                // is removed at the end.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist p = null;
                    p = audioService.getPlaylist();
                    isPlaying = p == null || p.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio199662_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the layout with the new playlist items
                    updateAdapter();
                    updateModeIndicators();

                    // Apply the current playlist to the service, but ONLY if it is the same as what is already loaded
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Remove the progress indicator
                stopProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199662.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Remove the progress indicator
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist and with the playback state on a
     * background thread. It reports whether anything changed, so the list is redrawn only when
     * needed.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Set before execute by cacheServiceConnection; every field the task reads goes through
         * this reference.
         */
        Audio199662 activity;

        /**
         * Walks every playlist item and checks isCancelled on each step, so the cancel in onStop
         * ends the loop early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service, and the task then
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // verifyCacheFiles also decides whether downloaded flags survive. With it false,
                // isAvailable is false, so every downloaded entry is marked not downloaded.
                boolean verifyCacheFiles = CachePrefs.isCachingEnabled();
                boolean resumeQueuedItems = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isMatchedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as the
                    // current track and isMatchedPlaylist keeps it from matching.
                    AudioItem currentItem = isMatchedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Mark the cache item as not downloaded unless its file is verified to exist
                                    boolean isAvailable = verifyCacheFiles && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    // A downloaded entry whose file is missing, or whose checks
                                    // fail, loses its downloaded flag.
                                    if (!isAvailable) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // If the item is queued for download then restart the download, otherwise if it
                                // is not the active one and it has a playback state then reset that state to stopped
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart only when auto-download is enabled, and
                                // only for downloadable, non-stream items.
                                if (resumeQueuedItems && status == CacheItem.CacheState.QUEUED) {
                                    // Restart the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Stale PLAYING or STREAMING states on tracks other than the
                                    // current one are reset to STOPPED.
                                    if (!isMatchedPlaylist || !isCurrentTrack) {
                                        // Not the current track, so reset its status
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isMatchedPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the downloaded flags are checked; no status
                    // is changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Mark the cache item as not downloaded unless its file is verified to exist
                                    boolean isAvailable = verifyCacheFiles && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if (!isAvailable) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The flag is boxed because the untyped AsyncTask returns Object.
            return new Boolean(changed);
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed; the
         * activity's RecyclerView may be null by then and is checked first.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        /**
         * Empty, so a cancelled run returns without touching the UI.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
