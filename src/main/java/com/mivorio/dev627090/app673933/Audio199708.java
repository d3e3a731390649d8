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
import android.content.res.AssetManager;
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
 * Listens for clicks on the transport buttons and for item clicks and context-menu creation from
 * PlaylistAdapter; each path ends in start intents to the bound AudioService or requests to the
 * cache and ringtone services.
 */
public class Audio199708 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /* Context menu groups */
    private static final int CTX_SET_RINGTONE       = 1;
    /**
     * The CTX values are context-menu group ids; the menu item id carries the track position. The
     * three sound-type codes (1 to 3) are also reused as request codes for the storage permission,
     * so onRequestPermissionsResult can tell which sound to set.
     */
    private static final int CTX_SET_NOTIFICATION   = 2;
    private static final int CTX_SET_ALARM          = 3;
    private static final int CTX_SHARE              = 4;
    private static final int CTX_TRACK_INFO         = 6;
    private static final int CTX_DOWNLOAD_AND_PLAY  = 11;
    private static final int CTX_DOWNLOAD           = 12;
    private static final int CTX_CANCEL_DOWNLOAD    = 13;
    private static final int CTX_PLAY               = 14;
    private static final int CTX_RESUME             = 15;
    private static final int CTX_PAUSE              = 16;
    private static final int CTX_STOP               = 17;
    private static final int CTX_RESET              = 18;
    private static final int CTX_DELETE             = 19;

    /* Dialog ids */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs: DIALOG_PROGRESS is shown while track info is fetched in
     * onPrepareDialog, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS   = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the 1 to 3 codes used for the runtime storage permission, so the two flows don't
     * collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list scroll
     * position goes to getPreferences instead.
     */
    private static final String ACTIVITY_PREFS_NAME    = "com.mivorio.dev627090.app673933.AudioActivity";

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo once, and share actions use it for
     * the fallback text that names the app.
     */
    private int appId = -1;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one navigator; isParentReachable is its
     * only user here.
     */
    private static ParentNavigator parentNavigator = new ParentNavigator();

    /**
     * Together with pendingTrackIndex, this remembers which sound action and which track wait for
     * a permission or settings result. -1 means nothing is pending, and every outcome path (grant,
     * deny, cancel, settings refused) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and compared with the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it can still be
     * non-null after unbinding in onStop.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; many context actions fall back to start intents when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * The view most recently inflated for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields hold what the dialog shows. showTrackInfo fills them, and they are
     * written to and read back from the instance state, so the dialog can be refilled after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in flight. It is saved as a
     * parcelable, so onCreate can tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream's metadata URI in isNewHtml and carried across recreation under the
     * LastBad7Html key; volatile because it is read where fetch tasks are set up.
     */
    volatile String lastHtml;

    /**
     * The playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist when a load or expand finishes.
     */
    private Playlist currentPlaylist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Playlist data */
    private boolean playlistExpandable;
    /**
     * When true, the next updatePlaylistView or service connection starts track 0 and then resets
     * it to false; onCreate always starts it as false.
     */
    private boolean pendingPlaylistUpdate;

    /**
     * Refresh action item; null until the menu is created or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshSpinner runs before the menu exists, so onCreateOptionsMenu can show the
     * spinner once refreshItem is available; it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its buttons and cancel listener clear it, and
     * onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Translucent white ARGB defaults; applyColors replaces both once the toolbar theme or swatch
     * is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set in onServiceConnected. bindPending is set just before bindService, so
     * onStart and playTrack don't issue a second bind while the first is in progress. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Feature switches that decide which context-menu entries and share options are offered and
     * acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the blink cycle on the current-time label; it flips on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler created with the activity; showTrackInfo and the info fetch error paths
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /* Receivers */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered, which keeps onStart
     * from registering twice and lets onStop unregister only what was registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Play the selected track
     */
    private void playTrack(int index) {
        // The index is recorded on our playlist first, so the list highlight and later share or
        // play actions follow it even when no service is connected yet.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter; with no adapter, or when getItem returns
        // null, nothing more happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        // Playback starts only with a connected service; otherwise only the chosen index has been
        // recorded.
        if (audioService != null) {
            // Hands our playlist to the service and resets the start position and auto-play before
            // the play intent is sent, so the chosen track begins from its start.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action goes to the service's own class with the index as an extra;
            // startService delivers it even while the activity is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls look it up again and reload the
            // now-playing text through setTrackTitle.
            titleText = null;
            // When not yet bound, this binds with the same intent, and onServiceConnected then
            // calls updateControls; when bound, the controls refresh right away.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Refresh the modified playlist
     */
    private void expandPlaylist() {
        // Starts a full rebuild through the playlist manager. A skeleton playlist with cache key,
        // modes and owner is placed in the manager's static slot before the EXPAND intent,
        // together with the ids of the four resource arrays to expand from. SAVE_AFTER_EXPANDING
        // asks the manager to also write the JSON file, and the result comes back as a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199708_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199708/playlist_673933_627090_199708";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps the
        // user's choices.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio199708_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199708_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199708_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199708_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199708_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199708_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status, or onStop hides it.
        showRefreshSpinner();
    }

    /**
     * Load the saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the saved JSON playlist, with maxAge in milliseconds as a
        // limit. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver handles
        // by calling expandPlaylist. onCreate passes a day, or 0 when the track info dialog was
        // open.
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.action.LOAD", null,
                this, Audio199708_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199708_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Save the current playlist
     */
    private void savePlaylist() {
        // Publishes currentPlaylist to the manager's static slot before starting SAVE, in the same
        // order expandPlaylist uses.
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.action.SAVE", null,
                this, Audio199708_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199708_playlist.json");
        Audio199708_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Checks run in a fixed order: external storage mounted, playlist present, index valid, item
     * not a live stream, and a phone radio present for ringtones. Each failure shows a long toast
     * and returns. soundType must be one of the three RingtoneManager types, because
     * getSoundTypeName throws IllegalArgumentException for anything else. On success,
     * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
     * toasts its reply.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        String extStorage = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorage)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(trackIndex)) {
            item = currentPlaylist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need the radio; notification and alarm sounds are still allowed on
        // devices without one.
        if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Compares only playlist identity through isSamePlaylist, not the play state. A paused or
     * stopped service on our playlist still counts, and this gate decides whether the transport
     * controls and broadcasts act on this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || currentPlaylist == null) {
            return false;
        }
        Playlist playlist = audioService.getPlaylist();
        return currentPlaylist.isSamePlaylist(playlist);
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio; only an explicit
        // PHONE_TYPE_NONE returns false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileOnDisk(String uri) {
        // False when no cache service is bound or the URI is null or empty; otherwise the cache
        // service maps the URI to a path and the file's existence is checked.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives the display name used in the storage and live-stream toasts.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void applyColors(int textColor) {
        // -1 means no explicit color, so the toolbar theme's text color is used. If the theme
        // attribute is unset (0), activeColor keeps its previous value, which starts as the
        // translucent white default.
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        // The active color goes to play, pause, prev, next and the three text views. The shuffle
        // and repeat indicators get the inactive color here, and their update methods recolor them
        // per mode afterwards.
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only switches the tint to active and keeps the current drawable. SEQUENTIAL and
        // any other mode reset the icon and use the inactive tint.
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
     * Update the repeat indicator icon and color
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon with
        // the active tint. OFF and unknown modes use the plain icon with the inactive tint.
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPause(boolean playing) {
        // Pause shows only when the service reports playing and is on our playlist; in every other
        // case play shows. The two buttons are always set to opposite visibilities.
        boolean show = playing;
        if (!isCurrentPlaylistPlaying()) {
            show = false;
        }
        // Buttons are looked up lazily and cached, so this works even if onCreate ran before the
        // controls stub was inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so a new message replaces the text of the one on screen instead of
        // queueing another; null or empty text is ignored.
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

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so the text survives in saved state even
        // when no title view exists.
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void updatePlaylistView() {

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, currentPlaylist, R.layout.audio_list_row_audio199708));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            // Scrolls back to the first fully visible row that savePlaylistState stored under
            // listIndex, or to 0 when nothing was stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Runs only while an update is pending and both playlist and service exist; the flag
            // is cleared afterwards, so it triggers at most once per update.
            if (pendingPlaylistUpdate && currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceOwnsPlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);

                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist; a service paused on our own playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !serviceOwnsPlaylist) {
                    /* Start playing the first item */
                    playTrack(0);
                }
                pendingPlaylistUpdate = false;
            }
        }
    }

    /**
     * Save the list position and the playlist's playback state
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 (no row fully visible, or an empty list) is stored as 0, so the restore in
            // updatePlaylistView always gets a valid start.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (currentPlaylist != null) {
                        // Player state is stored by enum name, together with the current index.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the dialog around a freshly inflated view; the OK button and cancel both clear
     * showingTrackInfo, so saved state won't reopen it. onPrepareDialog fills in the content.
     */
    private Dialog getTrackInfoDialog(int id) {
        View view = getTrackInfoView();
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
        return dialog;
    }

    private View getTrackInfoView() {
        // Inflates a new view on each call and keeps it, so onPrepareDialog and
        // onSaveInstanceState work on the view the dialog actually shows.
        trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);

        return trackInfoView;
    }

    private boolean isNewHtml(String newHtml) {
        // True only for a non-null value that differs from lastHtml, for example lastHtml null and
        // "u" gives true, and "u" against "u" gives false; lastHtml itself is only compared here.
        boolean newHtmlReceived = false;
        if (newHtml != null && !newHtml.equals(lastHtml)) {
            newHtmlReceived = true;
        }
        return newHtmlReceived;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // The stored name defaults to SEQUENTIAL; valueOf throws IllegalArgumentException if the
        // stored string names no constant. The fallbacks below apply only when no preferences
        // object is returned.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Sets our playlist's mode and reshuffles it when shuffling is turned on.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode. Its reshuffle is skipped when it already has
        // the same order as ours, so both lists keep one order instead of two independent
        // shuffles.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (currentPlaylist != null && playlist.hasSameOrder(currentPlaylist)) {
                    shuffle = false;
                }
                if (shuffle) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Persisting the mode lets getShuffleMode, expandPlaylist and the menu check state read it
        // back later.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Works like getShuffleMode: OFF is the default, valueOf throws on an unknown stored name,
        // and the fallbacks run only when no preferences object exists.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter; our playlist gets the field directly. Then
        // the indicator, the stored preference and the optional toast follow, in the same order as
        // setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 no runtime check exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stores what is pending before showing the dialog. OK opens the system write-settings
        // screen for this package, and onActivityResult picks up the pending action from there;
        // the negative button or a cancel clears it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and branches on which button was pressed; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void startSetSound(final int requestCode, final int requestIndex) {
        // The pending values are stored first, so the permission result, which may arrive later,
        // knows which sound and which track to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = requestIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests showing a rationale, the explanation dialog comes first and
            // the permission is requested only after OK; otherwise it is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio199708.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                /* No explanation needed, request the permission */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            /* Permission has been granted. Continue action */
            switch (requestCode) {
                // With permission already granted, the action runs now and the pending values are
                // cleared, because no callback will come.
                case CTX_SET_RINGTONE:
                    setAsSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CTX_SET_NOTIFICATION:
                    setAsSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CTX_SET_ALARM:
                    setAsSound(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showTrackInfo(final AudioItem audiotrack, final ShoutcastInfo shoutcastInfo) {
        // Clearing the task and pending item first means saved state no longer shows a fetch in
        // flight once results arrive.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the main-thread handler, so the dialog swap runs on the UI thread whatever
            // thread invokes this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String newline = System.getProperty("line.separator");
                    // Compared by reference with ShoutcastInfo.empty(); in that case, and for
                    // null, only the track title is shown and the stream section stays hidden.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audiotrack.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is appended after a blank line, so the title
                        // reads track title, empty line, song title.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audiotrack.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audiotrack.title;
                        }
                        // A non-zero status counts as online; the listener counts and the bitrate
                        // follow, each on its own line, built from formatted string resources.
                        String onlineText = shoutcastInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineText + newline
                                + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // only title, stream info and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audiotrack.description;

                    // Scroll resets to the top, and showingTrackInfo is set before showDialog so
                    // onPrepareDialog fills the fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audiotrack.uri);
                }
            });
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static navigator with the "material" argument.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks.
     * The service receiver starts the timer for the Preparing, Playing and Stopped states and
     * stops it for Paused, and onDestroy stops it as well.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Exits quietly when there is no service or the seek bar was dropped in onStop;
            // returning without reposting ends the update loop.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            // -1 means the player has no position; it is passed on to the seek bar as is, and the
            // label reads 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                /* No position available from player. Reset position and time */
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // stops by itself on pause or stop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls are inflated and wired before state is restored, the
        // saved state is read before the playlist source is chosen, and colors are applied last,
        // once all views exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio199708_activity_title);

        // The controls layout is inflated into the stub. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep its own id, and if nothing comes back the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPause toggles them; the other
        // buttons only need their click listener.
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


        // The recycler is used without a null check, so the audio_main layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 means it is already known.
        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        // A non-null saved pendingItem means the activity was recreated during a track info fetch;
        // further down this forces a fresh playlist load with a max age of 0.
        boolean justShowingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                justShowingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line into the title view, since the service may not
            // broadcast it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so an update left pending in an earlier instance doesn't
        // start playback.
        pendingPlaylistUpdate = false;
        // If the manager isn't already working: an expandable playlist is loaded from its saved
        // file, and a plain one is built from the resource arrays and shown right away. If the
        // manager is busy, its broadcast will deliver the playlist, so only the menu flags are set
        // here, and the spinner shows while it expands.
        if (!Audio199708_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199708_track_types,
                    R.array.Audio199708_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms; a reopened track info dialog uses 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || justShowingDialog) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built here without the manager: addTracks reads the four
                // arrays and build returns the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199708/playlist_673933_627090_199708";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio199708_track_files,
                        R.array.Audio199708_track_titles,
                        R.array.Audio199708_track_descriptions,
                        R.array.Audio199708_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();

                updatePlaylistView();
            }
        } else {
            // After recreation the flags came from the saved state, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199708_track_types,
                        R.array.Audio199708_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Audio199708_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad banner view
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        Display disp = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 asks applyColors to take the colors from the toolbar theme; onToolbarSwatchReady may
        // apply them again later.
        applyColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track position and the group id is the action, both set in
        // onCreateTrackContextMenu. Handled groups return true; unknown groups and a -1 position
        // go to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CTX_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // On API 23+ without write-settings access, the settings flow runs first,
                        // and onActivityResult resumes with startSetSound once access is granted.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            startSetSound(CTX_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(CTX_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CTX_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            startSetSound(CTX_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(CTX_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CTX_SET_ALARM:
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            startSetSound(CTX_SET_ALARM, index);
                        } else {
                            requestWriteSettings(CTX_SET_ALARM, index);
                        }
                    }
                    break;
                // Shares a plain-text line built from the item; missing playlist or item gives an
                // error toast and no share intent.
                case CTX_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                String audioText = buildNowPlayingText(audioItem);

                                /* Make sure there's something to share */
                                if (audioText.length() == 0) {
                                    audioText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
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
                    break;
                case CTX_TRACK_INFO:
                    // Only records the item and opens the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CTX_DOWNLOAD_AND_PLAY:
                    // Only downloadable items that are not live streams. A bound cache service is
                    // called directly; otherwise a DOWNLOAD start intent is sent. The third
                    // startDownload argument mirrors the AUTOPLAY extra, true here and false for a
                    // plain download.
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CTX_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CTX_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no start-intent fallback.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case CTX_PLAY:
                    // Play and resume both go through playTrack, which hands the playlist to the
                    // service and sends a play intent with start position 0.
                    playTrack(index);
                    break;
                case CTX_RESUME:
                    playTrack(index);
                    break;
                case CTX_PAUSE:
                    // Pause and stop act only when the service is on our playlist and the chosen
                    // row is its current track; otherwise the menu choice does nothing.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CTX_STOP:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CTX_RESET:
                    // For the current track, the player seeks to 0 and the cached progress is
                    // cleared. For any other track only the cached progress is cleared, and only
                    // when the cache is bound. The list redraws only if one of these happened.
                    if (audioService != null && currentPlaylist != null) {
                        boolean notified = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                            }
                            notified = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                                notified = true;
                            }
                        }
                        if (notified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CTX_DELETE:
                    // Deletes the cached copy, directly or through a DELETE start intent when the
                    // cache service isn't bound.
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /* Handle the result of the request for WRITE_EXTERNAL_STORAGE permission */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the CTX sound constants stored by startSetSound; the track comes from
        // pendingTrackIndex. A cancelled request arrives with empty grant arrays, so the length
        // check covers it.
        switch (requestCode) {
            case CTX_SET_RINGTONE: {
                /* If request is cancelled, the result arrays are empty. */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission was granted. Continue action */
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CTX_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CTX_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Runs for every request code, including ones handed to super, so no stale pending action
        // survives.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Coming back from the system screen: if access is now granted and both pending values are
        // set, the action continues through startSetSound, which still checks the storage
        // permission; otherwise the pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                dialog = getTrackInfoDialog(id);
                break;
            }
            case DIALOG_PROGRESS: {
                // An indeterminate spinner. Cancelling it cancels a running fetch, clears the
                // pending item and removes the dialog, so the next showDialog builds it fresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The fields are refilled on every showDialog, because managed dialogs are created once
        // and reused.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream info and description follow one rule: heading,
                    // divider line and text show only when the text is non-empty, and all three
                    // are hidden otherwise.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would leave the view at the top.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // The fetch starts here, when the progress dialog is prepared. Live streams fetch
                // stream metadata only for a URI that isNewHtml reports as new; other tracks use
                // an asset or remote info task. Every path ends in showTrackInfo, which removes
                // this dialog.
                if (pendingItem != null) {
                    final AudioItem audiotrack = pendingItem;
                    if (audiotrack.type.isLiveStream()) {
                        String metadataUrl = audiotrack.uri;
                        if (isNewHtml(metadataUrl)) {
                            pendingItem = audiotrack;
                            MetadataFetchTask.LoadListener listener =
                                    new MetadataFetchTask.LoadListener() {
                                        public void onLoaded(final ShoutcastInfo info) {
                                            showTrackInfo(audiotrack, info);
                                        }
                                    };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{metadataUrl});
                        } else {
                            showTrackInfo(audiotrack, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audiotrack;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo audioInfo) {
                                        showTrackInfo(audiotrack, ShoutcastInfo.empty());
                                    }
                                };
                        // Asset paths are prefixed with the playlist folder when one is set; for
                        // example, folder "f" and uri "a.mp3" open "f/a.mp3".
                        if (audiotrack.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String audioUri = audiotrack.uri;
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    audioUri = folder + "/" + audioUri;
                                }
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor afd = assetManager.openFd(audioUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(audiotrack, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audiotrack.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted task after the current call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds the share line. The title plus any artist, album and year in parentheses,
     * comma-separated, then a space and the URI when it is shareable. For example, title "S",
     * artist "A", year "Y", no album, shareable uri "U" gives "S (A, Y) U". With no title, the URI
     * alone is used, or an empty string. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        final String mainText;
        final String subText;
        final String text;

        if (audioItem != null &&
                audioItem.title != null && audioItem.title.length() > 0) {
            mainText = audioItem.title;
            String artist = audioItem.artist;
            String album  = audioItem.album;
            String year   = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum  = (album != null && album.length() > 0);
            boolean hasYear   = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                String subTitle = "";
                subTitle += mainText + " (";
                if (hasArtist) {
                    subTitle += artist;
                    if (hasAlbum) {
                        subTitle += ", " + album;
                    }
                    if (hasYear) {
                        subTitle += ", " + year;
                    }
                } else if (hasAlbum) {
                    subTitle += album;
                    if (hasYear) {
                        subTitle += ", " + year;
                    }
                } else if (hasYear) {
                    subTitle += year;
                }
                subText = subTitle + ")";
            } else {
                subText = mainText;
            }

            String streamInfo = "";
            if (audioItem.hasShareableUri()) {
                streamInfo = audioItem.uri;
                if (subText.length() > 0) {
                    streamInfo = " " + streamInfo;
                }
            }
            text = subText + streamInfo;
        }
        else {
            if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
            else {
                text = "";
            }
        }
        String nowPlayingText = getString(R.string.listening_to, text);
        return nowPlayingText;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved here, so they are stored before the
        // activity can be killed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
        // a new expansion, SAVED reloads the file with a one-day limit, and other statuses change
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199708_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is in flight; its presence tells onCreate to
        // restart the fetch path.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Keys must match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background swatch, so the controls keep their background; the text color
        // always goes to applyColors, where -1 again means the theme default.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        /* Set controls to appropriate color */
        applyColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now; without the action, refreshItem is nulled so the spinner
        // methods skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The cache service is bound on each start; cacheConnection then records it and starts the
        // cache status task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);

        // Bound with a START action, unless a bind is already done or in progress;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so repeated starts don't
        // register twice; onStop unregisters it and nulls the field.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Until the service connects, this finds no service and only disables the seek bar.
        updateControls();
    }

    /**
     * Unbind from the audio service and unregister the receivers; playback
     * itself is left to the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio199708_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The running cache status task is cancelled; its loop checks isCancelled and its
        // onPostExecute skips the list refresh.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // Cached views are dropped, so they are looked up again after a restart.
        titleText = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and cancels any fetch, so neither touches this activity after
        // destruction.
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

    /* Audio service connection */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; the connection state is set before
            // updateControls, which needs audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            updateControls();

            // A paused service means the blink timer must not run.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it is the same as ours, so
                // both sides share one object and one play state. An empty one is filled with
                // ours. A different non-empty playlist is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        /*
                         The service playlist matches ours; the service keeps
                         the playback state, so use its playlist.
                         */
                        currentPlaylist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    /* The service playlist is empty. Fill it with our playlist */
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending update starts track 0 once the service is connected.
                if (pendingPlaylistUpdate) {
                    playTrack(0);
                    pendingPlaylistUpdate = false;
                }
            }
            // Indicators are refreshed from the stored modes after the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; an unset mode leaves repeat on
        // its OFF entry.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion, so the rebuilt list can be
                // scrolled back.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // With a track in the service, the share line is its now-playing text (unless it
                // equals no_track) plus a shareable URI. Otherwise the line comes from our
                // playlist's current item, and empty text falls back to a line with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean hasValidUri = (audioItem != null && audioItem.hasShareableUri());
                    if (hasValidUri) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem item1 = currentPlaylist.getCurrentItem();
                        shareText = buildNowPlayingText(item1);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat options act only when a playlist exists; otherwise the item falls
                // through to super.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This option always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands our playlist to the service and plays our current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is on our playlist, prev and next go to the service; otherwise
                // only our selected index moves and the list redraws, without sending anything to
                // the service.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                break;
        }
    }

    private void updateControls() {
        // The seek bar is looked up fresh each time. It is disabled when no service is connected
        // or the service plays another playlist, and then play/pause is left unchanged.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            // The seek range is the track duration; -1 for position or duration shows 0:00.
            seekBar.setMax(audioService.getDuration());
            if (titleText == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTime(TimeFormatter.format(totalDuration));
            }
            else {
                setTotalTime("0:00");
            }
            // The progress updater is started only while playing; it then reposts itself every
            // second.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on our playlist; the time label follows the thumb
                // in either case.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPause(audioService.isPlaying());
    }

    /* Audio service receiver */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is on our playlist, so another screen's
         * playback doesn't change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
            if (isCurrentPlaylistPlaying) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    // A missing state makes valueOf throw NullPointerException, and an unknown one
                    // IllegalArgumentException; both end handling of this broadcast.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the pause button, starts the blink timer and resets the
                        // position to 0:00 until real progress arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPause(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPause(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        // Stopped resets the position and clears the title, unless the title
                        // already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPause(false);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every handled state change redraws the list, so row playback marks stay
                    // current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, other text is blanked unless the
                    // title already reads no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String status = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(status)) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private void showRefreshSpinner() {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu shows the
        // spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /* Playlist manager receiver */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before currentPlaylist is replaced: true when a service exists and has
                // no playlist, or holds the one being replaced. In that case the new playlist goes
                // to the service.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio199708_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // The freshly loaded playlist gets the stored modes, so what was loaded
                    // doesn't override the user's settings.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistServiceAndSave();
                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once, which refreshes the saved file.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // If our playlist is paused in the service, the blink timer stops.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that couldn't be loaded is rebuilt through expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save (SAVE_AFTER_EXPANDING already asked
                // the manager to save); the spinner is hidden afterwards.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio199708_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistServiceAndSave();
                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev627090.app673933.Audio199708.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING hides the spinner; valueOf throws
                    // IllegalArgumentException for a status name that isn't a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Ringtone setting receiver */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action);
            }
            // Both the success and the error broadcast carry their text in MESSAGE, which is shown
            // as a long toast.
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /* Cache service receiver */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Records the service and starts a CacheStatusTask that holds a reference to this
            // activity, so cache flags are checked against the current playlist.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199708_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio199708.this;
            cacheStatusTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset; cacheService keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Entries are added only for a valid position. Each entry uses the action as its group and
        // the position as its item id, which onContextItemSelected reads back.
        boolean validIndex = false;
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                validIndex = true;
            }
        }

        if (validIndex) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CTX_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    contextMenu.add(CTX_SET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(CTX_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CTX_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CTX_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
            // Cache entries depend on the item's state: queued or downloading offers cancel,
            // cached offers delete, anything else offers download and download-and-play. They need
            // a bound cache service.
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(CTX_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.uri)) {
                    contextMenu.add(CTX_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    contextMenu.add(CTX_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    contextMenu.add(CTX_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    private void syncPlaylistServiceAndSave() {
        // Keeps our playlist in step with the service. A different playlist in the service stops
        // the method before the service is touched. For the same playlist with different content,
        // the service's current track is carried over: its index is kept if it still holds the
        // service's current item, otherwise the item is looked up in ours, first by item and then
        // by URI. For example, with the service at -1 and its current item at position 5 in ours,
        // 5 becomes our current index.
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    /* A different playlist in the service is left alone */
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    /*
                     Keep the service's current track: use its index if it still
                     holds the service's current item, else look the item up
                     in the new playlist.
                     */
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = currentPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that isn't valid in our playlist (for example -1 when the item
                    // wasn't found) leaves our current index as it was.
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied from the service, and then ours becomes the service's
                // playlist, starting at position 0.
                currentPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Held so onStop can cancel it; cacheConnection sets it whenever the cache service connects.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Background check of cache records against the files on disk and the playback state; its
     * result says whether anything changed. It reads the activity's fields through the activity
     * reference, and each loop stops early once the task is cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio199708 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean autodownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For a different playlist the current item is AudioItem.empty(), so no row is
                    // treated as current.
                    boolean isOurList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isOurList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses its downloaded flag.
                                if (cacheItem.downloaded
                                        && !(storageAvailable && activity.isCachedFileOnDisk(uri))) {
                                    /* Marked as downloaded, but the file can't be found. Clear the flag */
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live item
                                // starts downloading; this doesn't set changed.
                                if (autodownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isOurList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; each of these sets changed, so the
                            // list redraws.
                            if (isOurList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the downloaded flags are checked against
                    // disk.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileOnDisk(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean value = (Boolean) o;
            // The list redraws only for a finished, uncancelled run that reported a change, and
            // only while the recycler exists.
            if (!isCancelled() && value && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
