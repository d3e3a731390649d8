/*
 * Screen that lists one fixed set of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads. onCreate either builds the
 * playlist straight from resource arrays or, when it is expandable, asks
 * Audio199647_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result and syncs it into the service. onStart binds both services and registers the broadcast
 * receivers, and onStop undoes each step, so the service fields are only set between those calls.
 * Service broadcasts update the seek bar, play/pause buttons, blinking time and title, but only
 * while the service holds this screen's playlist. Context menu items open track info, set system
 * sounds after permission checks, share, and manage cached downloads.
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
import android.graphics.drawable.Drawable;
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
 * Handles clicks on the transport buttons and mode indicators itself, and also receives item
 * clicks and context menu creation from PlaylistAdapter, which refreshList constructs with this
 * activity as context and as both listeners.
 */
@SuppressWarnings("UnnecessaryBoxing")
public class Audio199647
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Sound type codes for the ringtone flow. They double as runtime-permission request codes and
     * as context menu group ids; alarms use the literal 3 in the same places.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone flow.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * One file name is passed to the playlist manager for loading, expanding and saving, so all
     * three actions work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio199647_playlist.json";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static MivorioActivity.ParentNavigator navigationHelper = new MivorioActivity.ParentNavigator();
    /**
     * Keys in this activity's own getPreferences store. Repeat and shuffle modes live separately,
     * in the shared AudioActivity preferences.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Passed to cacheService.loadCache as soon as the cache service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio199647_cache.dat";
    private int toolbarSwatchColor;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * set when a bind is requested, so onStart doesn't bind a second time while one is pending;
     * onStop resets both only when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of track info dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView = null;
    /**
     * Text and scroll state of track info dialog 2. These fields are saved in onSaveInstanceState
     * and restored in onCreate, so onPrepareDialog can refill the dialog after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoItem is the item whose info is being fetched and trackInfoTask is the fetch in
     * flight. showTrackInfo clears both when a result arrives, and cancelling progress dialog 3
     * clears them too.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key LastBad7Html; hasNewHtml compares a uri against it to
     * decide whether stream metadata is fetched.
     */
    volatile String metadataError;
    /**
     * True when Playlist.isExpandable reports the resource arrays need expansion. The playlist
     * then comes from the manager service, is saved in onStop and is reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needsRefresh;
    /**
     * True while track info dialog 2 is open; it is cleared by the dialog's OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private CacheLoader cacheListener;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the string resource id from AppInfo.getAppNameId, assigned in onCreate while still -1,
     * and is passed to AppInfo.getAppName for the fallback share text; a value of -1 or 0 there
     * would mean the package label.
     */
    int defaultColor = -1;
    /**
     * The pending pair carries a ringtone request across permission dialogs and the settings
     * screen. A value of -1 means nothing is pending, and every deny, cancel or completion path
     * resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as the same translucent white and are replaced by applyThemeColors. The active
     * color tints the transport controls and indicators in their on state; the inactive color
     * tints indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track's
     * time blinks. The timer is started on pause, and stopped on play, stop or prepare, where the
     * label is also forced visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Polls the service once a second while it plays, copying the position into the seek bar and
     * the time label. It reschedules itself only while isPlaying is true, so the loop ends by
     * itself on pause or stop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition;
                currentPosition = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Receives the audio service once the bind completes; both onStart and playTrack can issue the
     * bind.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef and kept until onDestroy
            // clears it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service was already paused when this screen bound, the blink starts now, so
            // the paused time looks the same as after a pause seen live.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, adopts this screen's playlist
                // without auto play, so a later play press starts from it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds the same playlist, this screen switches to the
                    // service's instance, so the current index and state the list shows match
                    // playback. A different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending refreshOnResume starts track 0 now that the service can accept it, and
                // is cleared so this happens only once.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
            // The indicators are refreshed from the stored preferences, which getShuffleMode and
            // getRepeatMode read before the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once the cache service is bound, loadCache is called with AUDIO_CACHE_FILENAME before
     * CacheSyncTask starts, so the task checks playlist items against that cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache(AUDIO_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads
            // playlist, cacheService and audioService through it.
            cacheSyncTask.activity = Audio199647.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    private boolean refreshOnResume;

    /**
     * WRITE_SETTINGS became a special grant checked by Settings.System.canWrite from API 23; below
     * that it is granted at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Continues the system-sound flow once write-settings access exists. If storage write
     * permission is already granted, it calls startSetRingtone right away. Otherwise it asks for
     * the permission, first showing a rationale dialog when Android suggests one, and
     * onRequestPermissionsResult finishes the flow using the sound type as the request code.
     */
    private void requestStoragePermission(final int soundType, final int itemIndex) {
        // Stored first because the permission callbacks get only a request code, and they need the
        // item index.
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, so the 1/2/3
                                        // switch in onRequestPermissionsResult picks ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Audio199647.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    // Cancel, or any button other than OK, drops the pending
                                    // request, so a later result can't act on a stale item.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Sound codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types; for example, context group 3 on item 5 calls startSetRingtone(5, TYPE_ALARM).
            // Any other code does nothing.
            switch (soundType) {
                case RINGTONE_TYPE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so the pending pair is cleared here.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with an age limit. The
     * reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver call refreshPlaylist. onCreate passes 0 instead of one day when
     * track info was showing or pending, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAllowedAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.action.LOAD",
                null, this, Audio199647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAllowedAgeMillis);
        startService(intent);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package.
     * onActivityResult checks canWriteSettings again and, if access was granted, continues with
     * requestStoragePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must name this app so the settings screen opens
                                // on its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Called with fetched metadata. It clears the in-flight task and item at once, then, on the
     * handler's thread, removes progress dialog 3, fills the dialog fields and shows dialog 2.
     * Posting through the handler, which was created with the activity, keeps the dialog work on
     * the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // No info, or the shared empty instance, is treated as a plain track: title
                    // only and no shoutcast section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // For a stream with a current song, the title becomes the item title, a
                        // blank line, then the song; for example, title "Radio" and song "Tune"
                        // become "Radio", an empty line, "Tune".
                        String lineEnding = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status reads online when status is nonzero, followed on separate
                        // lines by current and unique listeners, peak listeners, max listeners and
                        // bitrate.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + lineEnding + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineEnding + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top; the saved offset matters only when a
                    // dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the active color for SHUFFLE. SEQUENTIAL, or any other value,
     * resets the drawable and uses the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, persists it,
     * updates the indicator and may toast. The service list is reshuffled only when its order
     * differs from the just-shuffled local list, so when both fields hold the same object after
     * connect it isn't shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Modes are stored in the shared AudioActivity preferences, which getShuffleMode and
        // getRepeatMode read first, so this write decides what later reads return. commit writes
        // synchronously.
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Indicator taps pass a toast text; menu selections pass null and show nothing.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only by tint: active for all tracks, inactive for off.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            Drawable drawable;
            switch (repeatMode) {
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter, while the
     * screen's playlist field is set directly; the mode is then persisted and the indicator
     * updated.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead, so callers reset pending state in both places.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows pause in place of play only when playing is true and the service holds this screen's
     * playlist, so another screen's playback leaves play visible here. Both buttons are looked up
     * lazily, because the controls come from a view stub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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
     * path the cache service gives for that uri. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFilePresent(final String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the string is non-null and differs from metadataError; when metadataError is null,
     * any non-null string passes. onPrepareDialog uses this to choose between fetching stream
     * metadata and showing empty info.
     */
    private boolean hasNewHtml(final String html) {
        return (html != null && !html.equals(metadataError));
    }

    /**
     * A single Toast is reused, so rapid indicator taps replace its text instead of queueing new
     * toasts.
     */
    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the index current in the playlist, gives the playlist to the service and sends the
     * play action with TRACK_INDEX. If not yet bound, it binds with the same intent; otherwise it
     * refreshes the seek bar at once. If the adapter has no item at that index or there is no
     * service, nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar write the service's
            // now-playing text again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Expects RingtoneManager type constants rather than the 1/2/3 sound codes, and builds the
     * name used in failure toasts; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Publishes a playlist built from an expander that carries the cache key, the current modes
     * and the owner class as the manager's current playlist, then starts EXPAND with the four
     * track resource arrays. The manager saves after expanding and replies with PLAYLIST_EXPANDED
     * or ERROR, and both replies hide the spinner started here.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199647_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The concatenation yields "Audio199647/playlist_673933_627090_199647", the same key
        // onCreate builds for the non-expandable path.
        expander.cacheKey = ("Audio199647/playlist_" +
                String.valueOf(673933) + "_" + String.valueOf(627090) +
                "_" + String.valueOf(199647));
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio199647_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199647_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199647_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199647_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199647_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * statusText is kept for onSaveInstanceState and for the Stopped and text-changed broadcasts,
     * which compare it with the no_track string.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * On the first call it creates the adapter with the row layout; after that it only swaps in
     * the current playlist. It then scrolls to the first-visible index savePlaybackState stored,
     * with 0 as the default.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio199647));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int index =
                        preferences.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // isPlaying here holds whether the service has the same playlist, and servicePlaying
            // holds isStopped(). Since && binds tighter, track 0 starts when the service is
            // stopped, or paused on a different playlist; the flag is then cleared.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isPlaying =
                        (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean servicePlaying = audioService.isStopped();
                boolean servicePaused = audioService.isPaused();

                if (servicePlaying || servicePaused && !isPlaying) {
                    playTrack(0);
                }

                refreshOnResume = false;
            }
        }
    }

    /**
     * The stored preference decides, defaulting to OFF; the playlist and service fallbacks run
     * only when preferences are null. valueOf throws IllegalArgumentException if the stored string
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode: the stored preference first with SEQUENTIAL as default, then
     * the playlist or the service only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev627090.app673933.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, with -1 (nothing fully visible) becoming 0, plus the
     * player state name and current index when a playlist exists. It runs on pause and before a
     * manual refresh, so refreshList can restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, itemIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this screen's,
     * whatever the play state; most service-driven UI updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body doesn't call super, so any user-leave handling in MivorioActivity is skipped
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On return from the write-settings screen, resultCode is ignored and canWriteSettings is
     * checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must be set; they are not kept in the saved state, so after
                // recreation this step does nothing.
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE counts as none.
     * The result hides the ringtone menu entry and blocks ringtone setting in startSetRingtone.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh action with a spinner. If the menu isn't built yet, it records
     * progressPending so onCreateOptionsMenu applies the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar on every call and enables it only while the service holds this
     * screen's playlist. It copies duration, position and total time, restarts the one-second poll
     * when playing, and installs a listener that seeks the service on user drags. Otherwise the
     * bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only after trackTitleView was dropped (in onStop or
                    // playTrack), so a title already shown isn't rewritten on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition;

                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls from polling and broadcasts,
                        // so only drags seek; the service seeks only while it holds this playlist,
                        // but the label always follows the drag.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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

    /**
     * The manager's current playlist is set before the SAVE intent goes out, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.action.SAVE",
                null, this, Audio199647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio199647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs newPlaylist in the service, keeping playback aligned with it. Callers have already
     * assigned it to the playlist field, so matches compares the service's list with it. If they
     * differ but isSamePlaylist holds, the service's current item is located in newPlaylist, its
     * playback state is copied, and the list is installed. A service list unrelated to newPlaylist
     * returns early and is kept.
     */
    private void syncPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it still points at the item the
                    // service plays. Otherwise the item is searched by identity, then by uri; for
                    // example, an item that moved from index 3 to 7 after expansion makes 7
                    // current.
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
                    // An item that wasn't found (-1) leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }
    }

    /**
     * Each menu entry's item id carries the track index and its group id carries the action, and
     * onContextItemSelected switches on the group: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, 13 cancel download, 19 delete download, 12 download, 11 prefetch.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item;
            item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                boolean hasCellularService = hasCellularService();

                // The ringtone entry is offered only on devices with a phone radio.
                if (hasCellularService) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Cache actions depend on state: queued or downloading offers cancel, cached offers
            // delete, and anything else offers both download and prefetch.
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item isn't a live stream, and, for ringtones, that a phone radio exists. Each failure
     * shows a long toast. Success passes the item, the playlist folder and the type to
     * SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void startSetRingtone(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasCellularService = hasCellularService();
                        // type holds a RingtoneManager constant; RingtoneManager.TYPE_RINGTONE is
                        // also 1, so this matches ringtone requests.
                        if (!hasCellularService && type == RINGTONE_TYPE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports handled for its own items. Shuffle items leave handled false, and repeat items count
     * as handled only when a playlist exists, so those otherwise also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                refreshPlaylist();
                handled = true;
                break;

            case R.id.share:
                // The text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by a space and the current item's uri when that is
                // shareable. With no track it uses the playlist's current item, and as a last
                // resort "listening to" plus the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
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
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }//switch
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case (R.id.play):
                    // Play gives this screen's playlist to the service and asks for its current
                    // index, or 0 without a playlist, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int currentTrack;
                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        } else {
                            currentTrack = 0;
                        }
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case (R.id.pause):
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case (R.id.stop):
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case (R.id.prev):
                    // When the service holds this playlist, previous goes to the service.
                    // Otherwise only the local index moves and the list redraws, so the next play
                    // starts from there.
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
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
                    break;
                case (R.id.next):
                    // Next follows the same split as previous, with the local move counted as a
                    // MANUAL advance.
                    if (isCurrentPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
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
                    break;
                case (R.id.indicator_shuffle): {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the
                    // new state.
                    final Playlist.ShuffleMode mode = getShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case (R.id.indicator_repeat):
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast at each step.
                    final Playlist.RepeatMode mode = getRepeatMode();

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
                    break;

                default:
                    break;
            }//switch
        }//if
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id;
        boolean handled = false;
        id = item.getItemId();
        // id is the track index set by onCreateTrackContextMenu; an id of -1, or an unknown group,
        // goes to super.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access must exist before storage permission is asked. Without
                    // it the user is sent to settings first, and the flow resumes in
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        // The shared text comes from getNowPlayingText for the chosen item, with
                        // the app-name sentence used only if that text is empty; errors show
                        // toasts and start no intent.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;

                case 6: {
                    // Records the item and shows progress dialog 3; onPrepareDialog then starts
                    // the fetch for trackInfoItem.
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                handled = true;
                break;
                case 14:
                case 15: {
                    playTrack(id);
                }
                handled = true;
                break;
                case 13:
                    // Cancelling needs the bound cache service; unbound, the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletes through the bound cache service or, when it is unbound, by
                            // starting AudioCacheService with a DELETE action and the uri.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                final Context context = getApplicationContext();
                                final Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the item is the current one in
                        // the playlist the service holds.
                        boolean currentError = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (currentError) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                handled = true;
                break;
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean currentError = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (currentError) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                handled = true;
                break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean wasError = false;
                        // Resets the item's stored progress to 0 in the cache service. When it is
                        // the current track in the service, playback also seeks to 0. The list
                        // redraws only if something was reset.
                        boolean currentError = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (currentError) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            wasError = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            wasError = true;
                        }
                        if (wasError) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                handled = true;
                break;

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Prefetch (11) and download (12) both apply only to downloadable,
                        // non-live items. 11 passes true as the third startDownload argument and
                        // the AUTOPLAY extra; 12 passes false. An unbound cache service gets the
                        // request as a DOWNLOAD intent instead.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                final Context context = getApplicationContext();
                                final Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                final Context context = getApplicationContext();
                                final Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        boolean showShareOption = shareMenuEnabled;

        if (showShareOption) {
            MenuItem it = menu.findItem(R.id.share);
            if (it != null) {
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (it != null) {
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    it.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needsRefresh; a spinner requested earlier is replayed
        // now that the item exists.
        if (needsRefresh) {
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
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog can fill it
            // each time; OK and cancel both clear showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                        }).create();
                return alertDialog;

            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it interrupts the
                // running fetch, clears the fetch state and removes the managed dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }//switch
    }

    @Override
    protected void onDestroy() {
        // Stops the blink and interrupts any info fetch still running, then drops the item and
        // service references.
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
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground,
        // and resets retainingInstance.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showing of a managed dialog. For 2 it fills the title, with a placeholder
        // when it is empty, and shows each optional section (artist, album, year, shoutcast,
        // description) with its heading and divider only when its text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the description isn't laid out yet; an
                            // immediate scrollTo would be limited by an unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For 3 it starts the fetch. Live streams use MetadataFetchTask when hasNewHtml
            // allows, or else show empty stream info at once. Assets are opened as a descriptor
            // for AssetInfoTask, and other items go to RemoteInfoTask. Listener objects pass
            // results on to showTrackInfo.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio199647_StreamInfoListener listener = new Audio199647_StreamInfoListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio199647_TrackInfoListener listener = new Audio199647_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name; for example,
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and
                            // Audio199647_ItemInfoRunnable is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio199647_ItemInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item recorded, Audio199647_ToastRunnable is posted.
                if (handler != null) {
                    handler.post(new Audio199647_ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu shows, the sub-menu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem it = menu.findItem(R.id.shuffle_mode);
        if (it != null) {
            SubMenu subMenu = it.getSubMenu();
            if (subMenu != null) {

                MenuItem subMenuItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        it = menu.findItem(R.id.repeat_mode);
        if (it != null) {
            SubMenu subMenu = it.getSubMenu();
            if (subMenu != null) {

                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(resId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types sent by requestStoragePermission; a grant
        // sets the pending item as ringtone, notification or alarm. Every outcome clears the
        // pending pair afterwards.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist refreshes the ads and repeats the manager's last step:
        // EXPANDED re-expands, and SAVED reloads with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", metadataError);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the cache service and, unless already bound or binding, the audio service with a
        // START intent. It registers each of the three receivers once, using the null checks to
        // avoid double registration, and then refreshes the seek bar. onStop reverses each step.
        super.onStart();

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            filter =
                    new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Unbinds the cache service, saves an expandable playlist unless the manager is already
        // saving, cancels cache sync, unbinds the player and unregisters the receivers.
        super.onStop();

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (playlistExpandable) {
            if (!Audio199647_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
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
        // Cached views are dropped so updateSeekBar and setTrackTitle look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199647_activity_title);
        // The music controls are inflated from a stub; an inflated id of -1 leaves the inflated
        // root with its own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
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
        // A fixed size tells RecyclerView that item changes don't alter its own size, which saves
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameId(this);
        }
        boolean needUpdate = false;
        // Restores the track info state. needUpdate is true when a fetch was pending, and it then
        // forces a load with age 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            metadataError =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needUpdate = (trackInfoItem != null);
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
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshOnResume = false;
        // Unless the manager is already loading, an expandable playlist is requested from the
        // manager and a plain one is built synchronously from the resource arrays and shown at
        // once.
        if (!Audio199647_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199647_track_types,
                    R.array.Audio199647_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // For example, age 0 is used when the dialog was showing or a fetch was pending,
                // and one day otherwise.
                loadPlaylist((!showingTrackInfo && !needUpdate ? DateUtils.DAY_IN_MILLIS : 0L));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = ("Audio199647/playlist_" +
                        String.valueOf(673933) + "_" + String.valueOf(627090) +
                        "_" + String.valueOf(199647));
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio199647_track_files,
                        R.array.Audio199647_track_titles,
                        R.array.Audio199647_track_descriptions,
                        R.array.Audio199647_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // While a load is already running, only a fresh start recomputes expandability;
            // restored values stand, and the spinner resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio199647_track_types,
                        R.array.Audio199647_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio199647_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the colors are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1, the active color comes from the toolbar theme's text color and stays unchanged when
     * no theme is set; any other value is used directly. The inactive color becomes the theme's
     * secondary text color derived from the active one, or equals it without a theme. Controls and
     * time text get the active color, and the indicators start inactive until
     * updateShuffleIndicator and updateRepeatIndicator recolor them.
     */
    private void applyThemeColors(final int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context resId = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColor(resId);
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context resId = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(resId, activeColor);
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

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor,
                                        final int textColor) {
        // A swatch of -1 leaves the controls' background as it is; the text color then goes to
        // applyThemeColors, where -1 again means theme colors.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only; for example, title
     * "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". A shareable uri is
     * appended after a space. Without a title the uri alone is used, or nothing, and the result is
     * always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (text != null && text.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += text;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with disk and playback.
     * Entries are marked not downloaded when caching is off or their file is gone, queued
     * downloads start when auto download is on, stale playing states become STOPPED, and the
     * current item gets PLAYING, STREAMING or PAUSED. It returns whether anything changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199647 activity;

        @Override
        protected final Object doInBackground(Object[] object) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // autoClean holds CachePrefs.isCachingEnabled() and cacheAndPlay holds
                // CachePrefs.isAutoDownloadEnabled().
                boolean autoClean = CachePrefs.isCachingEnabled();
                boolean cacheAndPlay = CachePrefs.isAutoDownloadEnabled();
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean currentTrackPlaying =
                            activity.playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem;
                    if (currentTrackPlaying) {
                        currentItem = service.getCurrentItem();
                    } else {
                        // When another playlist plays, currentItem is AudioItem.empty(); the
                        // status updates further down also require currentTrackPlaying.
                        currentItem = AudioItem.empty();
                    }

                    CacheItem item = null;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameAsCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                item = activity.cacheService.getItem(url);
                                // A downloaded flag is dropped when caching is disabled or the
                                // cached file no longer exists on disk.
                                if (item.downloaded &&
                                        (!autoClean ||
                                                !activity.isCachedFilePresent(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    dataChanged = true;
                                }
                                CacheItem.CacheState stream = item.state;
                                if (cacheAndPlay &&
                                        stream == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if (stream == CacheItem.CacheState.PLAYING ||
                                        stream == CacheItem.CacheState.STREAMING) {
                                    // An entry left PLAYING or STREAMING that isn't the item now
                                    // in play becomes STOPPED.
                                    if (!currentTrackPlaying || !sameAsCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            if (currentTrackPlaying && sameAsCurrent) {
                                if (service.isPlaying()) {
                                    boolean streaming = service.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-flag check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.downloaded &&
                                        (!autoClean ||
                                                !activity.isCachedFilePresent(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object object) {
            Boolean forceUpdate = (Boolean) object;
            // A cancelled task leaves the UI alone even though it finished.
            if (!isCancelled()) {
                if (forceUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }//class CacheSyncTask

    /**
     * Ignores every service broadcast unless the service holds this screen's playlist.
     * STATE_CHANGED drives the buttons, seek bar and blink, then redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String statusString;

            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState playbackState;
                    // A missing or unknown state name ends handling with no change.
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                // Pause starts the blink; Playing, Stopped and Preparing stop it
                                // and force the label visible.
                                blinkTimer.start();
                            }

                            break;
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
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is cleared, unless it already shows the no_track
                            // string.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(intentAction)) {

                    if (seekBar != null) {
                        int seekTime =
                                intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekTime);
                        setCurrentTimeText(TimeFormatter.format(seekTime));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    statusString = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the current title isn't no_track.
                    if (statusString != null && statusString.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            statusString = "";
                        }
                    } else {
                        statusString = getString(R.string.no_track);
                    }

                    setTrackTitle(statusString);
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(intentAction)) {
                    statusString =
                            intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (statusString != null) {
                        setTrackTitle(statusString);
                    }
                }
            }
        }
    }

    /**
     * Shows the MESSAGE extra as a long toast for both the success and the error broadcast; the
     * action doesn't change what happens.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(intentAction);
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist, reapply the stored modes, sync
     * it into the service and redraw. LOADED also saves and refreshes the seek bar and blink,
     * while EXPANDED hides the spinner. NOT_LOADED starts an expansion, and ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean foundPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist servicePlaylist;
            if ("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final AudioService service = audioService;
                // foundPlaylist is computed before the playlist field is replaced, so it checks
                // the service against the old list: true when the service is idle or holds the
                // same playlist.
                foundPlaylist = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                servicePlaylist = Audio199647_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (foundPlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                foundPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                servicePlaylist = Audio199647_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (foundPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.Audio199647.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus.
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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
