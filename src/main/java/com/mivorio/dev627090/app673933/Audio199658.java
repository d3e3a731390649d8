/*
 * Shows a fixed list of audio tracks, drives a bound playback service and a bound download-cache
 * service, and mirrors their state in play/pause buttons, a seek bar, time labels and
 * shuffle/repeat indicators. The track list is either built at once from resource arrays or loaded
 * and expanded by a playlist-manager service, whose broadcasts hand back a shared playlist that is
 * then reconciled with the playback service's copy. onStart binds both services and registers
 * three broadcast receivers, and onStop unbinds, unregisters and may save the playlist, so code
 * that touches audioService or cacheService checks them for null. Per-track context menus set
 * sounds after a write-settings and storage-permission chain, share, fetch track metadata behind a
 * progress dialog, and manage downloads. Shuffle and repeat modes persist in shared preferences
 * and are read from there before the playlist or service values.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.Manifest;
import android.app.AlarmManager;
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

public class Audio199658 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

    /**
     * Set from onToolbarSwatchReady when that callback gets a colour other than -1, and painted as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameId, and the share fallbacks
     * pass it to AppInfo.getAppName to build the default message.
     */
    int appColor = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
     * step. Both must survive the trip to the system settings screen and the runtime permission
     * dialog, and -1 in either means nothing is pending; every end of the flow resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Last text put in the track title view; saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the playback service connects and cleared in onDestroy; it stays set after an
     * unbind in onStop, so serviceBound is the flag that tells whether the binding is live.
     */
    private AudioService audioService;
    /**
     * This screen's own playlist; it may be swapped for the playlist-manager's copy when a load or
     * expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * True when the track resource arrays need the playlist manager to expand them; it makes
     * onCreate load asynchronously, onStop save, and onRestart reload or re-expand.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list population starts playback at track 0 and
     * then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; restored from saved state or set
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches: the ringtone, notification, alarm and share flags gate both the
     * context-menu entries and their handlers, and shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created once and reused, so a new message replaces the text of the previous toast instead of
     * queuing another.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog (id 2) is open; it is saved so the dialog content survives
     * recreation, and it makes onCreate request a playlist load with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3); it is parcelled into
     * saved state, and a non-null value after recreation marks the fetch as interrupted.
     */
    AudioItem pendingTrack;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * restored after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; setTrackInfoText fills title, shoutcast and description, and
     * sets artist, album and year to empty so their rows are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live-stream URI by isDifferentFromLastHtml; when they match, the metadata
     * fetch is skipped and empty info is shown. It is restored from and written to saved state.
     */
    volatile String lastBadHtml;

    /**
     * The running metadata fetch, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View infoView;
    private CacheLoader cacheItem;
    /**
     * Colour for the transport controls and active indicators; applyColors replaces this initial
     * ARGB value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for inactive shuffle/repeat indicators, derived in applyColors as the toolbar theme's
     * secondary text colour.
     */
    private int defaultIconColor = 0xDFFFFFFF;

    /**
     * View references are looked up lazily by the setters that use them; onStop nulls
     * trackTitleView and seekBar so they are found again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean retainedInstance;
    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived, so onStart
     * does not bind twice; onStop resets both flags only if the bind completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records a progress-spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean progressStarted;
    private MenuItem refreshItem;
    /**
     * cacheBound and cacheService describe the download-cache binding made in onStart; cacheTask
     * is the reconciliation pass started when that binding arrives.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheStateTask cacheTask;

    /**
     * Handles the playback-service binding: it adopts the service, refreshes the seek bar, resumes
     * blinking if paused, and reconciles playlists so the list and service agree.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance in the same process, which is
            // unwrapped and cast here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before playlist reconciliation so the controls reflect the service as soon as
            // the binding exists.
            updateSeekBar();

            // If the service was left paused, the time label blinks again as it did before the
            // screen was hidden.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                /* Get the playlist from the service, because it may have changed. */
                Playlist updatedPlaylist = audioService.getPlaylist();

                // A non-empty service playlist that isSamePlaylist matches is adopted, because its
                // current index and state come from the service; any other non-empty list is left
                // alone, and an empty or missing one is replaced with ours.
                if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(updatedPlaylist)) {
                        playlist = updatedPlaylist;
                        // Start position 0 and autoplay off make handing over the playlist just
                        // set state; no track starts playing from this step.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        /* Update the adapter with the service's playlist. */
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was bound starts playback from the first
                // track now that the service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators use the persisted modes from preferences, not the values carried in the
            // adopted playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is loaded before CacheStateTask starts because the task reads cache
            // entries for every playlist track.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio199658_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio199658.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheService is left set here; only the flag and cacheItem are cleared.
            cacheItem = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The label's visibility follows blinkVisible and the flag then flips, so
                // successive timer ticks alternate visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; track info code uses it to change dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /* This Runnable is scheduled by calls to 'postDelayed' and reschedules itself while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service reports no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The updater reposts itself only while playing, so the once-a-second loop
                    // ends by itself on pause or stop; updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with a shareable URI the URI is appended after a space. With no
     * title the URI alone is used, or an empty string, and the result is placed into the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String songTitle = "";

        if (item != null) {
            songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                // If there is also any additional information, build that string now.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; the chain joins whichever are present with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {

                    String additionalTrackInfo = "";

                    additionalTrackInfo = songTitle + " (";
                    if (hasArtist) {
                        additionalTrackInfo += artist;
                        if (hasAlbum) {
                            additionalTrackInfo += ", " + album;
                        }
                        if (hasYear) {
                            additionalTrackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        additionalTrackInfo += album;
                        if (hasYear) {
                            additionalTrackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        additionalTrackInfo += year;
                    }
                    songTitle = additionalTrackInfo + ")";

                }

                // The URI is appended only when the item says it is shareable, separated by a
                // space from any title text.
                if (item.hasShareableUri()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    songTitle = item.uri;
                } else {
                    songTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, songTitle);
    }

    // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void requestStoragePermissionForSetting(int type, int index) {
        // Stored so the dialog callback and onRequestPermissionsResult know which sound and which
        // track to set once permission is granted.
        pendingPermissionRequest = type;
        pendingPermissionArg = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio199658.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Declining or dismissing the explanation abandons the request
                                    // and clears the pending pair.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio199658.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is set straight away from the stored index
            // and the pending pair is cleared.
            switch (type) {
                case 1:
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist no older than maxAge
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.action.LOAD", null, this, Audio199658_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199658_playlist.json");
        loadIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the info-dialog fields for an item. The shoutcast argument is compared by reference
     * with ShoutcastInfo.empty(); for real data, a song title extends the heading, for example
     * "Radio" plus "Tune" gives "Radio", a blank line, then "Tune". The stats block has status,
     * listeners, peak, max and bitrate, one per line.
     */
    private void setTrackInfoText(AudioItem item, ShoutcastInfo shoutcastInfo) {
        StringBuilder sb_2 = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // These were received. Append them to the list.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online; zero shows the offline text.
            if (shoutcastInfo.status != 0) {
                sb_2.append(getString(R.string.metadata_status_online)).append(newLine);
            } else {
                sb_2.append(getString(R.string.metadata_status_offline)).append(newLine);
            }
            sb_2.append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(newLine);
            sb_2.append(getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)).append(newLine);
            sb_2.append(getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)).append(newLine);
            sb_2.append(getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate));
            trackInfoShoutcast = sb_2.toString();
        } else {
            // Either we never received this, or we didn't have a connection.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on every call, so onPrepareDialog hides those three
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata fetch finishes; it clears the task and pending item, then on the main
     * thread swaps the progress dialog for the info dialog with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog rather than hiding it, so
                    // the next showDialog(3) builds a fresh one.
                    removeDialog(3);

                    setTrackInfoText(item, shoutcastInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both this screen's playlist and the service's, updates the
     * indicator, persists the choice and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder reports that it differs
                // from the local list's order, so a shared list is not shuffled a second time.
                boolean nativePlaylist = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!nativePlaylist) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Fetch a preferences object that will persist the shuffle mode.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Now notify the user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and dim it; SHUFFLE only recolours with the
     * accent, keeping whatever shuffle icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the repeat or repeat-one icon and tints it with the accent when a repeat mode is
     * active, or with the dim icon colour when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and playlist, updates the indicator, persists it under
     * REPEAT_MODE for getRepeatMode, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Fetch a preferences object that will persist the repeat mode.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Now notify the user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onActionListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onActionListener)
                .setNegativeButton(android.R.string.cancel, onActionListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The argument says whether the service is playing; pause shows only when that is true and the
     * service is playing this screen's playlist, otherwise play shows, so one of the two is
     * visible.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean playing = visible && isPlaybackCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * A null URI counts as not different, so no fetch is started for it.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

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
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult continues with the storage permission once the user returns.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionArg = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Makes a freshly loaded playlist the service's list while keeping the track being played.
     * When the service list does not match ours, the fresh list must be the same playlist or
     * nothing is handed over. The current index is kept if it still points at the playing item;
     * otherwise the item is searched by identity, then by URI. Example: playing item at service
     * index 3 but at index 5 in the fresh list sets the fresh current index to 5.
     */
    private void syncPlaylistWithService(Playlist freshList) {
        if (audioService != null && freshList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    boolean success = serviceList.isSamePlaylist(freshList);
                    if (!success) {
                        return;
                    }

                    int originalIndex = serviceList.getCurrentIndex();

                    // Was this the index we started at?
                    if (originalIndex == -1 || !AudioItem.areSame(serviceList.getItem(originalIndex), audioService.getCurrentItem())) {
                        // Try to locate a similar item, falling back to the URI
                        AudioItem playingAudio = audioService.getCurrentItem();
                        if (playingAudio != null) {
                            originalIndex = freshList.indexOf(playingAudio);

                            if (originalIndex == -1) {
                                originalIndex = freshList.indexOfUri(playingAudio.uri);
                            }
                        } else {
                            originalIndex = -1;
                        }
                    }

                    // Only a valid recovered index is applied; -1 leaves the fresh list's own
                    // current index untouched.
                    if (freshList.isValidIndex(originalIndex)) {
                        freshList.setCurrentIndex(originalIndex);
                    }
                }

                // The fresh list takes over the service's playback state before being handed to
                // it, so its state field matches what the service is doing.
                freshList.playerState = audioService.getState();
            }
            audioService.setPlaylist(freshList);
            audioService.startPosition = 0;
        }
    }

    /**
     * -1 means no accent was given, so the toolbar theme's text colour is used. The dim icon
     * colour is the theme's secondary text colour derived from that accent; transport controls and
     * time labels get the accent and the shuffle/repeat indicators get the dim colour.
     */
    private void applyColors(int appColor) {
        if (appColor == -1) {
            // Set text color according to theme
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = appColor;
        }

        defaultIconColor = accentColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            defaultIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and that a ringtone is only set on a device with telephony; any
     * failure shows a long toast. Otherwise the item, folder and type go to SetRingtoneService,
     * whose result comes back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);

                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Moves the local cursor, looks the item up through the adapter, and asks the service to play
     * that index with our playlist; nothing happens if the adapter has no item there or the
     * service is not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fill the title from the
            // service's now-playing text.
            trackTitleView = null;

            // If the binding has gone, bind again; the connection callback then updates the seek
            // bar. Otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Registers an empty playlist with current modes as the manager's current playlist, then asks
     * the manager to expand the track resource arrays into it and save the result to the JSON
     * file. The spinner shown here is hidden when PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199658_PlaylistManager.class);

        Playlist.PlaylistExpander builder;
        builder = new Playlist.PlaylistExpander(this);

        builder.cacheKey = "Audio199658/playlist_673933_627090_199658";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist incoming = builder.build();

        Audio199658_PlaylistManager.setCurrentPlaylist(incoming);

        expandIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199658_track_files);
        expandIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199658_track_titles);
        expandIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199658_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199658_track_types);
        expandIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199658_playlist.json");
        expandIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        showProgress();
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * index savePlaylistPosition stored. A pending refresh starts track 0 if the service is
     * stopped, or paused on a different playlist.
     */
    private void populatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199658));
            } else {
                PlaylistAdapter adapter;
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If we were refreshing, see if we should start playback
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Preferences supply OFF by default, so with a preferences object the result is not null; a
     * stored name that is no longer an enum constant makes valueOf throw. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // First try to restore a previous setting
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // First try to restore a previous setting
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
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
     * The first completely visible row is stored as listIndex; -1, when no row is fully visible,
     * is stored as 0. The current track and player state are stored alongside.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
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
     * True only when the service is bound and its playlist is the same playlist as this screen's;
     * controls, seeking and broadcasts act only in that case.
     */
    private boolean isPlaybackCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressStarted and
     * onCreateOptionsMenu replays it.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * playlist. With a track, it sets max to the duration, fills both time labels, and starts the
     * progress loop if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaybackCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when no title view is cached, which playTrack and
                    // onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on every call; it replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the updater's own setProgress calls, so only drags
                        // seek; seeking happens only for this playlist, but the label follows the
                        // drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaybackCurrent()) {
                                audioService.seekTo(progress);
                            }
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

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.action.SAVE", null, this, Audio199658_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199658_playlist.json");
        Audio199658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (pos >= 0) {
            playTrack(pos);
        }
    }

    // Group ids match the cases handled in onContextItemSelected.
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action, which
        // onContextItemSelected reads back. Download entries depend on cache state: queued or
        // downloading offers cancel, cached offers delete, and otherwise download and
        // download-and-play.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                        position /* item id */,
                        0 /* order */,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        position /* item id */,
                        0 /* order */,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2,
                        position /* item id */,
                        0 /* order */,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3,
                        position /* item id */,
                        0 /* order */,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position /* item id */,
                        0 /* order */,
                        R.string.audio_context_menu_share);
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

    /**** ** *
     START MivorioActivity IMPLEMENTATION
     */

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
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. The user may come back without granting, so
     * the permission is checked again; if granted and both pending values are set, the storage
     * step follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermissionForSetting(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send intents to the bound service. Previous and next go to the service
     * only when it plays this playlist; otherwise they move the local cursor and redraw the list
     * without playing. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to play index 0.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlaybackCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlaybackCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * The item id holds the track position and the group id the action. Handled groups return true
     * even when their feature flag is off, so the menu does not pass them on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Sound actions first get the write-settings permission when it is missing; once
                // that exists, the storage-permission step follows and ends in setTrackAsSound.
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSetting(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    itemHandled = true;
                    break;

                case 2: // Set as notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSetting(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    itemHandled = true;
                    break;

                case 3: // Set as alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSetting(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    itemHandled = true;
                    break;


                case 4: // Share
                    if (shareEnabled) {
                        // Default to sending the indicated item
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String message;
                                message = buildNowPlayingText(item2);

                                // If the built text is empty, the message falls back to the app
                                // name in the listening_to format.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    itemHandled = true;
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // Setting pendingTrack before showDialog(3) matters: onPrepareDialog
                            // reads it to choose and start the fetch.
                            pendingTrack = item2;
                            showDialog(3);
                        }
                    }
                    itemHandled = true;
                    break;

                // With the cache service bound the download starts directly; otherwise an intent
                // with the same URI starts the cache service. Download-and-play sets the autoplay
                // flag and plain download does not; live streams and non-downloadable items are
                // skipped.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    itemHandled = true;
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    itemHandled = true;
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    itemHandled = true;
                    break;

                case 14: // Play
                    playTrack(position);
                    itemHandled = true;
                    break;

                case 15:
                    playTrack(position);
                    itemHandled = true;
                    break;

                // Pause and stop act only when the chosen row is the service's current track on
                // this same playlist.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    itemHandled = true;
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    itemHandled = true;
                    break;

                // For the playing track the service seeks to 0 and any stored cache progress is
                // cleared; for another track only the stored progress is cleared, which needs the
                // bound cache service. The list is redrawn only when something changed.
                case 18: // Reset position
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemHandled = true;
                    break;

                case 19: // Delete downloaded copy
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    itemHandled = true;
                    break;
            }
        }

        return itemHandled || super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and title state,
     * then picks the playlist source. If the manager is idle, an expandable list is loaded
     * asynchronously and a fixed list is built at once from the arrays; if it is busy, its
     * broadcast will supply the list.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setToolbarTitle(R.string.Audio199658_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep their own id, which onToolbarSwatchReady looks
            // up later.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAppNameId(this);
        }

        boolean needToRedownload = false;
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstance.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            // A pending track means a metadata fetch was cut short by recreation; it forces a zero
            // max-age load below.
            if (pendingTrack != null) {
                needToRedownload = true;
            }
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        // A refresh is never carried over from an earlier instance.
        refreshPending = false;

        if (!Audio199658_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199658_track_types,
                    R.array.Audio199658_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // When track info is showing or a fetch was interrupted, the load asks for max age
                // 0; otherwise up to one day (AlarmManager.INTERVAL_DAY, 86,400,000 ms).
                boolean stillFresh = !showingTrackInfo && !needToRedownload;
                loadPlaylist(stillFresh ? AlarmManager.INTERVAL_DAY : 0);
            } else {
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio199658/playlist_673933_627090_199658";

                builder = builder.addTracks(this, R.array.Audio199658_track_files,
                        R.array.Audio199658_track_titles,
                        R.array.Audio199658_track_descriptions,
                        R.array.Audio199658_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                populatePlaylistView();
            }
        } else {
            // With saved state, these flags were already restored from the bundle; they are
            // recomputed only on a fresh start.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio199658_track_types,
                        R.array.Audio199658_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio199658_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            int mRotation = defaultDisplay.getRotation();
            lastRotation = mRotation;
        }

        // -1 makes applyColors use the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyColors(-1);
    }

    /**
     * Id 2 is the info dialog, built once around infoView and filled on each show by
     * onPrepareDialog; id 3 is the progress dialog shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Fetching track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds a fresh one; with no task running, only the dialog closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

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
        // Cleared so no fetch is restarted or saved after destruction; audioService is dropped
        // too.
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, ignoring the no_track placeholder, and appends
     * a shareable URI; without a loaded track it builds the text from the playlist's current item;
     * an empty result falls back to the app name. Shuffle items do not mark consumption and also
     * reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += info.uri;
                    }
                } else {
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            message = buildNowPlayingText(item2);
                        }
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;

            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are consumed only when a playlist exists; otherwise they fall through
            // to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is written on every pause so populatePlaylistView can restore it.
        savePlaylistPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        // Fills the five info sections; each hides its heading, divider and text when the value is
        // empty or null, and a missing title shows the track_has_no_title text.
        if (which == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View view = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                view = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                view = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                view = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                view = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored in a posted runnable so it runs after the
                            // dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (which == 3) {
            // Starts the fetch that matches the pending item: live streams fetch stream metadata
            // unless their URI equals lastBadHtml, assets are read from the APK, and anything else
            // is fetched remotely. Results arrive through the listener, which calls showTrackInfo.
            AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        Audio199658_StreamInfoListener listener = new Audio199658_StreamInfoListener(this, audioItem);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // A URI matching lastBadHtml skips the network and shows the dialog with
                        // only the item's own fields.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = audioItem;
                    Audio199658_TrackInfoListener listener = new Audio199658_TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String currentPath = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder uses the URI alone.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                currentPath = assetFolder + "/" + currentPath;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(currentPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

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
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after preparation ends.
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

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleToplevelItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleToplevelItem != null) {
            SubMenu shuffleSubMenu = shuffleToplevelItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatToplevelItem = menu.findItem(R.id.repeat_mode);
        if (repeatToplevelItem != null) {
            SubMenu repeatSubMenu = repeatToplevelItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int xitemId;
                switch (mode) {
                    case OFF:
                        xitemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        xitemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        xitemId = R.id.repeat_mode_all;
                        break;

                    default:
                        xitemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(xitemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set earlier. A cancelled request has empty results,
        // and the pending pair is cleared afterwards in every branch, including unrelated codes
        // passed to super.
        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status re-expands, a SAVED status
     * reloads with a one-day limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio199658_PlaylistManager.getStatus(this);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll position is captured only while the info dialog is shown; otherwise the
     * last stored value stays in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if (pendingTrack != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", progressStarted);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service and, unless bound or binding, the playback service; bindService does
     * not pass the START intent to onStartCommand, so binding alone starts no playback. Receivers
     * are registered only when not already held, so a repeated onStart does not register twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
                !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Setup Activity listener.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync the controls with whatever service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases in order: cache binding, playlist save, cache task, playback binding, then
        // receivers. The save runs only for an expandable playlist and when the manager is not
        // already saving or expanding.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (playlistExpandable &&
                !Audio199658_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        // Cleared so updateSeekBar and setTrackTitle look them up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int colorAccent) {
        // -1 means no toolbar colour; the accent is still applied.
        if (toolbarColor != -1) {
            LinearLayout layout;
            this.toolbarColor = toolbarColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(colorAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**** **
     * END MivorioActivity IMPLEMENTATION  *
     ****/

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
            // Success and error broadcasts may each carry a message; whichever arrives, a non-null
            // message is shown as a long toast.
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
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
            // All broadcasts are ignored unless the service is playing this screen's playlist.
            String action = intent.getAction();

            if (isPlaybackCurrent()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    // A missing or unknown state string ends handling without touching the UI.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateStr);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }

                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the
                            // once-a-second progress loop.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets progress and time; the title is blanked only if it held a
                        // real title rather than the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Only blank the string if we have previously received a non-blank string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Every handled state change redraws the list so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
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
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text while the
                    // service is stopped blanks the title instead, but only if a real title was
                    // showing before.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // Only blank the string if we have previously received a non-blank string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                    setTrackTitle(message);
                } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message when one is provided.
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the previous local list. No service gives false, a service with no playlist
                // gives true, otherwise isSamePlaylist decides.
                boolean synchronize = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        synchronize = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // Persisted modes are read before the swap and pressed onto the loaded playlist,
                // so a saved file cannot override the user's choice.
                Playlist.RepeatMode originalMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffle = getShuffleMode();

                Playlist playlistFromService = Audio199658_PlaylistManager.getCurrentPlaylist();

                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = originalMode;
                    playlist.shuffleMode = originalShuffle;

                    syncPlaylistWithService(playlist);
                    populatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back so the saved file holds the reconciled
                    // playlist.
                    savePlaylist();

                    if (synchronize) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After a load, the time label blinks again if the service was left paused on
                    // this playlist.
                    if (audioService != null && isPlaybackCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                // Don't call hide progress because it wasn't expanded
            } else if ("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand it.
                expandPlaylist();

            } else if ("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same flow as a load, but the expanded list is not saved here because the expand
                // request itself asks the manager to save, and the spinner is hidden at the end.
                boolean synchronize = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        synchronize = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode originalMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffle = getShuffleMode();

                Playlist playlistFromService = Audio199658_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    // Restore the original repeat mode
                    playlist.repeatMode = originalMode;
                    playlist.shuffleMode = originalShuffle;

                    syncPlaylistWithService(playlist);
                    populatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (synchronize) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved.
            } else if ("com.mivorio.dev627090.app673933.Audio199658.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING needs
                    // handling, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files and playback.
     * Downloaded flags are cleared when the file is missing or caching is disabled, queued items
     * start downloading when automatic downloads are on, stale PLAYING or STREAMING states become
     * STOPPED, and the service's current track is marked PLAYING, STREAMING or PAUSED. It returns
     * whether any row changed.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Audio199658 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean updateAdapter = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean keepFinishedFiles = CachePrefs.isCachingEnabled();
                boolean automaticDownloads = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean nativePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, an empty item is used so no row matches
                    // as the current track.
                    AudioItem currentAudio = nativePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalTracks = activity.playlist.size();
                    // The loop checks isCancelled on each track so onStop's cancel ends the pass
                    // early.
                    for (int track = 0; track < totalTracks && !isCancelled(); track++) {
                        AudioItem playlistItem = activity.playlist.getItem(track);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean playing = playlistItem.isSameTrack(currentAudio);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem i2 = activity.cacheService.getItem(uri);

                                boolean contentSaved = i2.downloaded;
                                if (contentSaved) {
                                    boolean contentFound = false;

                                    // With caching disabled contentFound stays false, so every
                                    // downloaded flag is cleared; with caching on, it is cleared
                                    // only when the cached file is missing.
                                    if (keepFinishedFiles) {
                                        boolean fileExists = false;
                                        if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(uri));
                                            fileExists = file.exists();
                                        }

                                        contentFound = fileExists;
                                    }

                                    if (!contentFound) {
                                        // Clear the saved flag
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                }

                                CacheItem.CacheState state = i2.state;

                                if (automaticDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(playlistItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry is reset unless it is the
                                    // service's current track on this playlist, so only one row
                                    // keeps an active state.
                                    if (!nativePlaylist || !playing) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // If it's playing, then it's playing
                            if (nativePlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded-flag check runs; playback states
                    // are left as stored.
                    int totalTracks = activity.playlist.size();
                    for (int track = 0; track < totalTracks && !isCancelled(); track++) {
                        AudioItem playlistItem = activity.playlist.getItem(track);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem i2 = activity.cacheService.getItem(uri);
                                boolean contentSaved = i2.downloaded;
                                if (contentSaved) {

                                    boolean contentFound = false;

                                    if (keepFinishedFiles) {
                                        boolean fileExists = false;
                                        if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(uri));
                                            fileExists = file.exists();
                                        }

                                        contentFound = fileExists;
                                    }

                                    if (!contentFound) {
                                        // Clear the saved flag
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(updateAdapter);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateAdapter) {
            // Runs on the main thread; a cancelled task skips the redraw, and a redraw happens
            // only if a cache entry changed.
            if (!isCancelled()) {
                if (updateAdapter && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
