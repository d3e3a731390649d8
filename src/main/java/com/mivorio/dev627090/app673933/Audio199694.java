/*
 * Shows one fixed audio playlist as a track list with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, and per-track context menus for ringtones, sharing, track info and
 * cache downloads. Playback runs in a bound AudioService and caching runs in a bound
 * AudioCacheService. Both services are bound in onStart and released in onStop, and so are the
 * broadcast receivers that listen to them. Audio199694_PlaylistManager loads, expands and saves
 * the playlist when sent an intent, hands the Playlist object across through its static
 * current-playlist accessors, and reports back through PLAYLIST_* broadcasts. Shuffle and repeat
 * modes live in a named SharedPreferences file and are copied into both the activity's playlist
 * and the service's playlist on each change.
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

/**
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter. All three routes therefore end in methods of this
 * class: onClick, onItemClick and onCreateTrackContextMenu. The one piece of work that runs off
 * the main thread is CacheSyncTask.doInBackground, which reads playlist, audioService and
 * cacheService from a background thread.
 */
public class Audio199694 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean sPrefFlag = true;

    /**
     * Static, so one ParentNavigator is shared by every instance of this activity.
     * isParentReachable asks it whether the "material" parent can be reached.
     */
    static private MivorioActivity.ParentNavigator parentChecker = new MivorioActivity.ParentNavigator();

    // Playlist stuff
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist resources must be expanded through the playlist manager. Set in
     * onCreate, or restored from saved state. onStop reads it to decide whether to save, and
     * onRestart reads it to decide whether to reload or re-expand.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or audio service connection plays the first track and then
     * clears the flag. onCreate resets it to false on every creation.
     */
    private boolean pendingRefresh;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item. Saved across recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was asked for before refreshMenuItem existed, so that
     * onCreateOptionsMenu can start it once the item is there. Saved under
     * "StartProgressWhenActionReady", so a recreated activity resumes the spinner.
     */
    private boolean progressPending;
    /**
     * Null until the options menu is created. It is also null whenever needRefreshAction is false,
     * because the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's own reference to the playlist. It is replaced by the manager's object on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED. On connection it is replaced by the service's instance
     * when both describe the same playlist; from then on, the activity and the service hold the
     * same object.
     */
    private Playlist playlist;

    // Track information, which can change situationally
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    // Colors
    private int toolbarIconColor;
    private int activeIconColor;

    // Things the user can choose NOT to have shown
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;

    // Track info dialog
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) should show its content. Its OK button and
     * cancelling both clear it. It is saved, so onCreate can tell that track info had been on
     * screen.
     */
    boolean showingTrackInfo;
    /**
     * The track chosen for track info. The context menu sets it before showDialog(3), and
     * onPrepareDialog(3) reads it to start the fetch. It is cleared when results arrive or the
     * fetch is cancelled, and it is parcelled into saved state while a fetch is pending.
     */
    AudioItem gettingTrackItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, reapplied
     * by onPrepareDialog after the description is set, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch: an asset, remote or stream metadata task. It is kept so that the
     * progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Service binding info
    private boolean serviceBound;
    /**
     * Null until cacheConnection connects. While it is null, the download, download-and-play and
     * delete menu actions send intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    // Broadcast receivers
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Audio service
    private AudioService audioService;

    // Cache helper
    private CacheLoader cacheHelper;

    // Some stuff to figure out binding status
    private boolean cacheBound = false;
    /**
     * Set as soon as a bind to the audio service is issued, so onStart does not bind a second time
     * while the first connection is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    // Blinking time indicator
    private final Handler handler = new Handler();
    /**
     * Phase of the blink. On each blinker tick, the time is shown when this is true and hidden
     * when it is false, and then the value is flipped.
     */
    private boolean blinkVisible = false;
    /**
     * Trace from the initial false: the first tick hides the current time and sets blinkVisible to
     * true; the second tick shows it and sets it to false; and so on. Ticks do nothing before
     * currentTimeView has been looked up. BlinkTimer decides when and how often the runnable runs;
     * callers only start and stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    // Possible custom theme colors
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameId(this). Both share paths
     * pass it to AppInfo.getAppName when building their fallback text.
     */
    int accentColor = -1;

    // Stuff to do after requesting a permission
    private int permissionRequestCode = -1;
    /**
     * The track index the pending ringtone request is for, or -1. It is always reset together with
     * permissionRequestCode.
     */
    private int permissionTrackIndex = -1;

    // Text shown above the seekbar
    private String statusText;

    // Playlist and player stuff
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Started each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Reusable Toast
    private Toast toast = null;

    // Display rotation at creation
    private int lastRotation = -1;

    /**
     * These defaults hold until applyThemeColors(-1) runs at the end of onCreate. 0xdfffffff is an
     * ARGB color: white with alpha 0xdf, which is 223 of 255. Both icon colors start out equal.
     */
    public Audio199694() {
        // Default icon colors
        toolbarIconColor = 0xdfffffff;
        activeIconColor = toolbarIconColor;

        // Configurable stuff
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
    }

    // Set the status text above the seekbar
    private void setTrackTitle(String text) {
        // Stored before the view lookup, so statusText keeps the value even when the view cannot
        // be found yet.
        statusText = text;
        // The view is looked up lazily and then cached. playTrackAt and onStop set trackTitleView
        // to null, which forces a fresh lookup; in updateSeekBar that null also triggers a fresh
        // now-playing title.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Set the current time text left of the seekbar
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Set the total time text right of the seekbar
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Update the play/pause buttons
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service shows the pause button only when it is playing this activity's
        // playlist. While another playlist plays, this screen keeps showing the play button.
        boolean playing = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }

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

    // Update the view to represent the repeat mode
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            // OFF shows the plain repeat icon in the dimmer active color. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both ending in the full toolbar icon
            // color, so only the color tells OFF from ALL_TRACKS.
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update the view to represent the shuffle mode
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only recolors the button with the toolbar icon color and keeps whatever
            // drawable it already has. SEQUENTIAL and any other mode set the shuffle icon in the
            // active color.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // --------------------------------------------------------------
    // Player helpers
    //
    // Do we have telephony? (true when it cannot be determined)
    private boolean hasTelephony() {
        // Starts true, so a device where TelephonyManager is unavailable is treated as a phone and
        // still gets the ringtone menu entry.
        boolean result = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            int phoneType = tel.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    // Is the playlist the same instance loaded by the service?
    private boolean isPlayingThisPlaylist() {
        // False when the service is not bound or no playlist is loaded; otherwise the answer comes
        // from Playlist.isSamePlaylist.
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            result = playlist.isSamePlaylist(p);
        }
        return result;
    }

    // --------------------------------------------------------------
    // Menu-related methods
    //
    // Call this after a shuffle mode change
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Save the mode in the playlist
        if (playlist != null) {
            // The activity's copy is reshuffled every time SHUFFLE is chosen. From the options
            // menu that includes choosing SHUFFLE again while it is already active.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Save the mode in the player
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // The service's copy is reshuffled only when its order differs from the activity's copy.
        // If both are the same object, which onServiceConnected can arrange, the order already
        // matches after the shuffle above, so the list is not shuffled a second time.
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist))
                        p.shuffle();
                } else {
                    p.shuffle();
                }
            }
        }

        // Update the view
        updateShuffleIndicator(mode);

        // Put the shuffle mode in the preferences
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Display the toast
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    // Call this after a repeat mode change
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Unlike shuffle, the service gets the repeat mode through its setRepeatMode method, not
        // through a field on its playlist. The mode is stored in the same preference file under
        // "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        // The options menu passes null for both shuffle and repeat changes, so only the indicator
        // buttons in the control strip produce a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // --------------------------------------------------------------
    // Methods for animation of the refresh action
    //
    private void startRefreshAnimation() {
        // The menu may not exist yet, for example when onCreate starts an expansion.
        // progressPending remembers the request, and onCreateOptionsMenu calls this method again
        // once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // progressPending is cleared even when there is no menu item, which also cancels a request
        // that was never shown.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    // Handle the music control buttons
    @Override
    public void onClick(View v) {
        // Each service branch starts AudioService with an action string the service itself
        // supplies. The service does the work and reports back through the broadcasts that
        // AudioServiceReceiver handles.
        if (v != null) {
            int buttonId = v.getId();
            // Play hands the service this playlist and starts at the playlist's current index, or
            // at 0 when there is no playlist. The player type extra is always 0. Without a bound
            // service the tap does nothing.
            if (buttonId == R.id.play) {
                // Play all the tracks
                if(audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",playlist!=null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE",0);
                    startService(intent);
                }
            } else if (buttonId == R.id.pause) {
                // Pause the playlist
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // While the service plays this playlist, the service moves to the previous track.
                // Otherwise only the playlist cursor moves back and the list is redrawn to show
                // the new current row; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
                    startService(intent);
                } else {
                    // No other option but to move the cursor back
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                // Next mirrors previous: when this playlist is not the one playing, advance with
                // reason MANUAL moves only the cursor, and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
                    startService(intent);
                } else {
                    // No other option but to advance the cursor
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // The toggle reads the mode from preferences rather than from the playlist, so it
                // flips whatever mode was last saved.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap, each step
                // with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // --------------------------------------------------------------
    // Playlist item click event listener
    //
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    // --------------------------------------------------------------
    // Ringtone type names
    //
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. setAsRingtone is the only caller, and every path into it
        // passes one of those three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    // --------------------------------------------------------------
    // Methods for permissions and ringtone management
    //
    private void handleStoragePermission(int requestCode, int trackIndex) {
        // Stored before the check, so onRequestPermissionsResult, which gets only the request code
        // back, still knows which track and which ringtone type were asked for.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Without WRITE_EXTERNAL_STORAGE, the system permission request is made. When the platform
        // says a rationale should be shown, a confirm dialog comes first, and Cancel or dismissing
        // it drops the pending request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, and which tells them apart.
                        // Only BUTTON_POSITIVE goes on to the system permission request, using the
                        // stored request code.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio199694.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permissions are granted.
            switch (requestCode) {
                // With permission already granted, the ringtone is set at once: code 1 is the
                // ringtone, 2 the notification sound, 3 the alarm. Any other code does nothing
                // here, but it still clears the pending request below.
                case 1:
                    setAsRingtone(trackIndex,RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex,RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // WRITE_SETTINGS needs the user's explicit approval only from API 23 (M) on. On earlier
        // versions this method reports it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The click listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE, and the cancel listener
        // covers the back key or a tap outside. Callers therefore clear their pending state on
        // every path that does not go ahead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is remembered because the user leaves for the system settings screen.
        // onActivityResult with request code 50 resumes the flow from these fields.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package. The result comes
                        // back to onActivityResult with code 50, which checks canWriteSettings
                        // again rather than trusting the result code.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // Check that the storage is there and the playlist is valid, then set the ringtone
    private void setAsRingtone(int track_index, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, index valid. Then
        // live streams are refused for every ringtone type, and a device without telephony is
        // refused only for TYPE_RINGTONE. Each failure shows a long toast, naming the ringtone
        // type where the message needs it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track_index)) {
                    item = playlist.getItem(track_index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typename = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typename),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the actual work, given the item, the playlist
                        // folder and the type. Its outcome arrives later as a broadcast, which
                        // SetRingtoneReceiver shows as a toast.
                        Intent intent = new Intent(this,SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            // sorry.
            String typename = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,typename),
                    Toast.LENGTH_LONG).show();
        }
    }

    // --------------------------------------------------------------
    // Methods to get the playlist from the playlist manager
    //
    // Expand the playlist and store it
    private void expandPlaylist() {
        // Get the expander started.
        Intent intent = new Intent(
                "com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199694_PlaylistManager.class);

        // Set the static playlist in the PlaylistManager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The playlist to expand reaches the manager through the static setCurrentPlaylist, not
        // through the intent. The intent carries only the four resource array ids, the file name
        // and the save flag. The builder uses the persisted shuffle and repeat modes, and the same
        // cache key as the non-expandable path in onCreate.
        builder.cacheKey = "Audio199694/playlist_673933_627090_199694";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService, so the object is already in place when the manager receives the
        // EXPAND intent.
        Audio199694_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199694_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199694_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199694_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199694_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199694_playlist.json");
        // With this flag the manager also writes the expanded playlist to the file. The
        // PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner keeps running until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status arrives, or until onStop.
        startRefreshAnimation();
    }

    // Load the playlist, and rebuild if it's more than maxAge old
    private void loadPlaylistFromFile(long maxAppAgeMillis) {
        // Get the loader going.
        Intent intent = new Intent(
                "com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.LOAD",
                null,this,Audio199694_PlaylistManager.class);
        // PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the playlist, and
        // PLAYLIST_NOT_LOADED calls expandPlaylist. The usual max age of one day is 24 × 3600 ×
        // 1000 = 86,400,000 ms.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199694_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAppAgeMillis);
        startService(intent);
    }

    // --------------------------------------------------------------
    // Methods to save/restore the playlist/preference/track
    //
    // Remember the first visible item and the player state
    private void savePreferences() {
        int start;

        if (layoutManager != null) {
            // The first fully visible row is stored as "listIndex", which refreshList scrolls back
            // to. When no row is fully visible, the result is NO_POSITION (-1) and 0 is stored
            // instead. Nothing is written before the layout manager exists, and "playerState" and
            // "currentTrack" are written only when there is a playlist.
            start = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (start == RecyclerView.NO_POSITION) {
                start = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex",start);
                    if (playlist != null) {
                        ed.putString("playerState",playlist.playerState.name());
                        ed.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Save the playlist through the playlist manager
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.action.SAVE",
                null, this, Audio199694_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME","Audio199694_playlist.json");
        // The manager gets the playlist through the static field rather than the intent, the same
        // route expandPlaylist uses. It is set before startService sends the request.
        Audio199694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand a loaded playlist to the service, keeping the position of the track it is playing
    private void attachPlaylistToService(Playlist list) {
        // With no playlist in the service, list is simply given to it. Otherwise the method
        // returns without attaching only when the service's playlist neither matches the
        // activity's current playlist nor is the same playlist as list.
        if (audioService != null && list != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                // When nowPlaying.matches(playlist) is true, list keeps its own cursor and only
                // takes over the service's player state.
                if (!nowPlaying.matches((Object) playlist)) {
                    if (!nowPlaying.isSamePlaylist(list)) {
                        return;
                    }
                    // The service playlist's own index is kept when the item at that index is the
                    // item the service is playing. Otherwise the service's current item is
                    // searched in list, first as an item and then by URI; with no current item the
                    // index is -1. For example, a service playing the item at position 4 of list
                    // gives index 4.
                    int index = nowPlaying.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            nowPlaying.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves list's cursor where it was.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // list takes over the service's playback state whenever the service already has a
                // playlist.
                list.playerState = audioService.getState();
            }
            // Every attach also resets startPosition to 0.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    // --------------------------------------------------------------
    // Odds and ends
    //
    // Get a formatted description of the current/playing track
    private String describeTrack(AudioItem item) {
        String result = "";

        // With a title, any artist, album and year that are present are appended in parentheses
        // and separated by commas. For example, title "Song", artist "A" and year "1999" give
        // "Song (A, 1999)". Without a title, the URI is used and the tags are skipped. A live
        // stream with a title also gets its URI after a space. Every result, including one for a
        // null item, is wrapped in the listening_to string.
        if (item != null) {
            result = item.title;
            if (result == null || result.length() <= 0) {
                result = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(result);
                    sb.append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    result = sb.toString();
                }
                if (item.type.isLiveStream()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    // Return the shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            // The stored name defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException
            // for a stored name that is not a constant. The fallbacks below run only when
            // getSharedPreferences returns null.
            result = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    // Return the repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            // The stored name defaults to OFF, and the fallback chain matches getShuffleMode: the
            // playlist's mode, then the service's mode, then OFF.
            result = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if(audioService!=null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    // Is it a different URL from the last bad one?
    private boolean isDifferentFromLastBad(String url) {
        boolean result;

        // A null URL never counts as different. A live stream without a URI therefore skips the
        // fetch and shows empty stream info.
        result = url != null && !url.equals(lastBadHtml);

        return result;
    }

    // Does the cache hold a file for this URL?
    private boolean isCachedFileAvailable(String url) {
        // The file path for the URL comes from the cache service. The result is false when the
        // service is not bound or the URL is null or empty.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    // Helper to play the track by index
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist cursor is set first, and then the item is read from the adapter at the
            // same index. Without an item or a bound service, nothing is sent. Auto-play is turned
            // off before the play intent carries the chosen index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",index);
            startService(intent);

            // Dropping the cached view makes updateSeekBar look it up again and reload the
            // now-playing text.
            trackTitleView = null;
            // When the service is not bound, the play intent itself is used for the bind, and
            // serviceBindRequested stops onStart from binding again. onServiceConnected then
            // refreshes the seek bar, which the bound branch does directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // --------------------------------------------------------------
    // Methods to handle the seekbar and progress bar
    //
    // Update the seekBar position
    private void updateSeekBar() {

        // The seek bar is looked up on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and its position is left alone.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, in the same units as the progress
                    // values that are later passed to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int mSeconds = audioService.getPosition();
                    // A position of -1 from the service is shown as progress 0 and "0:00". An
                    // unknown duration of -1 likewise shows "0:00" as the total.
                    if (mSeconds != -1) {
                        seekBar.setProgress(mSeconds);
                        setCurrentTimeText(TimeFormatter.format(mSeconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    mSeconds = audioService.getDuration();
                    if (mSeconds != -1) {
                        setTotalTimeText(TimeFormatter.format(mSeconds));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater chain, but only while the service
                    // is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. While another playlist plays, the time label
                        // follows the thumb, but the service is not asked to seek.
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
                // audioService cannot be null here, because the enclosing check required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    //update the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service reports playing, so the chain ends on
            // its own at the first tick after playback stops. Each tick uses the cached seekBar
            // and does nothing once onStop has cleared that reference.
            if(audioService!=null) {
                if (seekBar!=null) {
                    int mSeconds = audioService.getPosition();
                    if (mSeconds != -1) {
                        seekBar.setProgress(mSeconds);
                        setCurrentTimeText(TimeFormatter.format(mSeconds));
                    } else {
                        seekBar.setProgress(mSeconds);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };


    // --------------------------------------------------------------
    // Methods to handle the received messages
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // RINGTONE_SET and ERROR broadcasts end the same way: the MESSAGE extra, when present,
            // is shown as a long toast.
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

    // These handle the messages broadcast by the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies. A loaded or expanded playlist replaces the activity's
            // playlist, NOT_LOADED starts an expansion, SAVED is ignored, and an expansion error
            // stops the spinner.
            final String action = intent.getAction();

            if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Request the playlist, and set things up.
                boolean changeService;
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one. It is true when the service has no playlist or already plays this
                // activity's playlist, and only then is the service switched to the new object
                // below.
                changeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The persisted modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio199694_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The playlist is written back through the manager right away, including the
                    // modes just applied.
                    savePlaylist();

                    if (changeService) {
                        // Reset the service view of the playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After loading, a service that is paused on this playlist stops the blinking
                    // time, as onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED reply falls back to a full expansion, which ends in
                // PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Request the playlist, and set things up.
                boolean changeService;
                changeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio199694_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changeService) {
                        // Reset the service view of the playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so every expansion reply stops the
                // spinner.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for this event
            } else if ("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an error of some kind
                String statusCode = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Of the
                    // statuses, only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // These handle the messages broadcast by the Audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the bound service is playing this activity's
            // playlist, so another playlist's progress never moves this screen's controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    // The playback machine has changed phases
                    String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState phase;
                    try {
                        // A missing or unknown state name ends the handler early, which also skips
                        // the list redraw at the end.
                        phase = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (phase) {
                        // Preparing shows the now-playing title and the pause button, resets the
                        // bar and time to zero, and starts the blinker.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if(seekBar!=null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the seek bar, which also starts the once-a-second
                        // updates, and starts the blinker as Preparing does.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and stops the blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        // Stopped resets the bar, looking it up again if onStop had dropped it,
                        // and blanks the title unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After every recognised state the whole list is redrawn, so the rows follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    // The playback position has moved
                    if (seekBar != null) {
                        // Moves the bar only when it has already been looked up; a missing extra
                        // gives position 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION",0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The now playing text has changed
                    String title = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While the service is stopped and
                    // some other title is showing, the title is blanked instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for this event
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // This local variable hides the field of the same name, but setTrackTitle
                    // still stores the error text into the field.
                    String statusText = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");

                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }

    // These handle the messages broadcast by the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Runs in the background and changes cache entries through cacheService. It returns
            // whether any entry changed, so onPostExecute knows whether to redraw. The loops check
            // isCancelled between tracks, which is how the cancel in onStop ends a run.
            boolean changed;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (playlist != null && cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item. The samePlaylist checks below keep any track from being
                    // treated as current in that case.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameTrack(current);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A track marked downloaded is unmarked when caching is off or the
                                // cached file is gone. For example, with caching on but the file
                                // deleted, isCachedFileAvailable is false, so the flag is cleared.
                                if (cacheItem.downloaded && !(cachingEnabled && isCachedFileAvailable(url))) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams start downloading. Tracks left in PLAYING or
                                // STREAMING that are not the current item of the playing playlist
                                // go to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.startDownload(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track then gets STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and no change otherwise. These
                            // writes count as changes even when the state was already the same.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded
                                    && !(cachingEnabled && isCachedFileAvailable(url))) {
                                cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // --------------------------------------------------------------
    // Methods to handle the context menu for tracks
    //
    // Context menu for a track
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id names the action and its item id carries the track index.
        // onContextItemSelected switches on the same group numbers, so the two methods must change
        // together. For example, the share entry for track 7 is group 4 with item id 7.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its setting; the notification and
            // alarm entries need only their settings.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Only for downloadable items with a bound cache service: cancel (13) while queued or
            // downloading, delete (19) when cached, otherwise download (12) and download-and-play
            // (11).
            if (item != null && item.isDownloadable() && cacheService != null) {
                CacheItem.CacheState state = cacheService.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_prefetch);
                }
            }
        }
    }

    // Context menu item selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        int id = item.getItemId();
        // The item id is the track index set in onCreateTrackContextMenu. An id of -1 goes
        // straight to the base class.
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need WRITE_SETTINGS. Once that is granted,
                // handleStoragePermission checks storage and then calls setAsRingtone, using the
                // group number as the request code.
                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1,id);
                        } else {
                            requestWriteSettingsPermission(1,id);
                        }
                    }
                    break;
                case 2:
                    // notification
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2,id);
                        } else {
                            requestWriteSettingsPermission(2,id);
                        }
                    }
                    break;
                case 3:
                    // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3,id);
                        } else {
                            requestWriteSettingsPermission(3,id);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (shareEnabled) {
                        // The share text comes from describeTrack for the chosen item, with the
                        // app-name text as a fallback when the description is empty.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem a_item = playlist.getItem(id);
                            String content = null;
                            if (a_item != null) {
                                content = describeTrack(a_item);
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to, AppInfo.getAppName(this,accentColor));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT,content);

                            } else {
                                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The item reaches onPrepareDialog(3) through this field.
                            // showDialog(3) opens the progress dialog, and preparing that dialog
                            // starts the fetch.
                            gettingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument is true here and false for a plain download.
                                // It matches the AUTOPLAY extra used when the cache service is not
                                // bound.
                                cacheService.startDownload(trackItem.uri,false,true);
                            } else {
                                // no bound cache service, ask it to download
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri,false,false);
                            } else {
                                // no bound cache service, ask it to download
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            // Cancel needs a bound cache service; without one it does nothing.
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                    // play
                    playTrackAt(id);
                    break;
                case 15:
                    // play all
                    playTrackAt(id);
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // rewind, depends on whether it's already playing or not
                    if (audioService != null && playlist != null) {
                        // When the chosen track is current in the playing playlist, the service
                        // also seeks to 0. In both branches, the cached progress for that URI is
                        // reset to 0 if the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService!=null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                // Delete goes through the bound service, or else as a DELETE
                                // intent carrying the URI.
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            // Unhandled ids and groups, including the default case, are passed to the base class.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // --------------------------------------------------------------
    // Methods to handle the service
    //
    // Connection to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, read through serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service stops the blinker as soon as the connection is made.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            Playlist p = null;

            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it is the same one
                p = audioService.getPlaylist();
                // An empty service is given this playlist, with auto-play off. If the service
                // already holds the same playlist, its instance wins: the activity and the adapter
                // switch to it, so both share one cursor and one state.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A refresh that was waiting for the service is served here by playing track 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // playItem is given this activity's cache data file name before CacheSyncTask runs.
            // The sync task then brings the cache states of the list up to date as soon as the
            // service is available.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199694_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference; only the bound flag and cacheHelper are
            // cleared.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // --------------------------------------------------------------
    // Methods for the track info dialog
    //
    // This is called after stream metadata is fetched
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and item are cleared before the dialog work is posted, so a cancel that arrives
        // in between finds no task to cancel.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // With no metadata, or with the empty instance, only the item title is used
                    // and the stream section stays hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream title, when present, goes below the item title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: online or offline (any nonzero status
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + "" + newLine
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + "" + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + "" + newLine
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + "" + newLine + getString(
                                        R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blanked for streams, which hides those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // --------------------------------------------------------------
    // Toast
    //
    private void showToast(String caption) {
        // Null or empty captions are ignored. One Toast is created and then reused with new text
        // for each later call.
        if (caption != null && caption.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(caption);
                toast.show();
            }
        }
    }

    // --------------------------------------------------------------
    // List handling
    //
    // Refresh the list of tracks
    private void refreshList() {
        // Does nothing until onCreate has set recyclerView.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter over the current playlist with this
                // activity's row layout. Later calls give the existing adapter the new playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio199694));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                // Scrolls back to the row that savePreferences stored, or to row 0 if none was
                // stored.
                int listIndex = pref.getInt("listIndex",0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh plays track 0 only when the service is stopped, or paused on
                // another playlist; a service that is playing, or paused on this playlist, is left
                // alone. Whenever a playlist and a service exist, the flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }

        }
    }

    // --------------------------------------------------------------
    // MivorioActivity overrides
    //
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        boolean result;

        // The parent check is delegated to the shared static navigator.
        result = parentChecker.isReachable(this,"material");

        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // To catch the result of the write settings request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // user granted the permission, the stored ringtone request goes on to the storage check;
        // otherwise the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        handleStoragePermission(permissionRequestCode,permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    // For permission-granted results
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ones handleStoragePermission uses. Only a first result of
        // PERMISSION_GRANTED goes ahead, using the stored track index. The pending fields are
        // cleared on every path, including other codes that go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex,RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    // Apply icon and text colors to the music controls (-1 takes them from the toolbar theme)
    private void applyThemeColors(int customToolbarColor) {
        int activeColor;

        // Get the toolbar icon color
        if (customToolbarColor == -1) {
            // A custom color of -1 means using the text color of the theme named by the
            // toolbar_theme attribute. When that attribute resolves to 0, the previous
            // toolbarIconColor is kept.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,toolbarTheme));
            }
        } else {
            toolbarIconColor = customToolbarColor;
        }

        // Get the toolbar active color
        activeColor = toolbarIconColor;
        // The active (dimmer) color is that theme's secondary text color, with toolbarIconColor
        // passed as the second argument. Without a toolbar theme, it equals the icon color.
        int toolbarNavIconTheme = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
        if (toolbarNavIconTheme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,toolbarNavIconTheme),
                    toolbarIconColor);
        }

        activeIconColor = activeColor;

        // Play, pause, previous, next and the three text views take the icon color. The shuffle
        // and repeat indicators take the active color until updateShuffleIndicator or
        // updateRepeatIndicator recolors them for their mode.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result;
        result = true;
        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int customToolbarColor, int textColor)
    {
        // A custom toolbar color also paints the music control strip. The text color is always
        // passed on, where -1 again selects the theme colors.
        if (customToolbarColor != -1) {
            toolbarColor = customToolbarColor;
            LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
            if (lay != null) {
                lay.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    // Dialogs
    //

    // Track info and progress dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        // Dialog 2 is the track info view. It is inflated each time the dialog is created and kept
        // in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the
        // indeterminate progress dialog shown while info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                result = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog and the
                        // saved state no longer treat the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog info = new ProgressDialog(this);
                result = info;
                info.setMessage(getString(R.string.getting_track_info));
                info.setIndeterminate(true);
                info.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a task running, cancelling cancels the fetch and removes the
                        // dialog, so the dialog is created fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id,dialog);

        // Dialog 2 is refilled from the trackInfo fields each time it is shown. Each optional
        // section's heading, line and text are hidden when its value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Title is always present
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the no-title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View body = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                body = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                body = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                body = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                body = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // After the description text is set, the scroll is posted, so it runs after the
                // new text has been laid out and restores trackInfoScrollY.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for gettingTrackItem: stream metadata for live streams,
            // tags from the asset file for assets, and a remote fetch for other items. Stream
            // results go to showTrackInfo and tag results to the listener below; both swap the
            // progress dialog for dialog 2.
            final AudioItem theTrackItem = gettingTrackItem;
            if (theTrackItem != null) {
                if (theTrackItem.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml, or that has no URI, skips the fetch
                    // and shows empty stream info at once.
                    if (isDifferentFromLastBad(theTrackItem.uri)) {
                        gettingTrackItem = theTrackItem;

                        MetadataFetchTask.LoadListener fetchListener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(theTrackItem, info);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(fetchListener);
                        trackInfoTask = task;
                        task.execute(theTrackItem.uri);
                    } else {
                        showTrackInfo(theTrackItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = theTrackItem;

                    // Fills the dialog with the tags read from the file
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);

                            String newLine = System.getProperty("line.separator");

                            // With no tag info, the item title is kept and all other fields are
                            // blank.
                            if (info == null) {
                                trackInfoTitle = theTrackItem.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                            } else {
                                trackInfoTitle = info.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;

                                // The tag description comes first, then a blank line, then the
                                // playlist's own description for the item.
                                if (info.description.length() > 0) {
                                    trackInfoDescription = info.description + newLine + newLine
                                            + theTrackItem.description;
                                } else {
                                    trackInfoDescription = theTrackItem.description;
                                }
                            }
                            trackInfoShoutcast = "";

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    };

                    // Asset paths are relative to the playlist folder when one is set. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                    // folder opens the uri as it is.
                    if (theTrackItem.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String location = theTrackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(folder);
                                sb.append("/");
                                sb.append(theTrackItem.uri);
                                location = sb.toString();
                            }
                            AssetFileDescriptor asset = getAssets().openFd(location);
                            task.execute(asset);

                        } catch (IOException ioEx) {
                            // An asset that cannot be opened clears the fetch state and removes
                            // the progress dialog through a posted runnable, so no info dialog
                            // follows.
                            ioEx.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio199694.this.removeDialog(3);

                                    }
                                });
                            }

                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(theTrackItem.uri);
                    }
                }
            } else {
                // With no track chosen, the progress dialog is removed again through a posted
                // runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio199694.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // --------------------------------------------------------------
    // Options menu (most of the logic is delegated to the base class).
    //
    // Create the options menu from XML.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is either forced into the action bar or removed. The refresh entry is
        // kept only when needRefreshAction is true, and an animation requested earlier starts once
        // the entry exists.
        MenuInflater in = getMenuInflater();
        in.inflate(R.menu.audio_list_options_menu,menu);

        if (shareMenuVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(in,menu,false);
    }

    // MenuItem clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false fall through to the base class at the end.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                {
                    String content = "";

                    // While the service has a track, the share text is its now-playing text, where
                    // empty or no-track text counts as nothing, plus the URI for live streams.
                    // Otherwise the playlist's current item is described. An empty result becomes
                    // the listening_to text with the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        content = audioService.getNowPlayingText();
                        if (content == null || content.length() <= 0
                                || content.equals(getString(R.string.no_track))) {
                            content = "";
                        } else {
                            content = getString(R.string.listening_to, content);
                        }
                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null && audio.type.isLiveStream()) {
                            if (content.length() > 0) {
                                content += " ";
                            }
                            content += audio.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        content = describeTrack(playlist.getCurrentItem());
                    }

                    if (content.length() == 0) {
                        content = getString(R.string.listening_to,
                                AppInfo.getAppName(this,accentColor));
                    }
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT,content);

                    startActivity(share);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first and then re-expands the playlist from
                // resources, with the spinner running.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            // The repeat items act only when a playlist is loaded; otherwise they pass to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Check the current shuffle and repeat modes in the submenus
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the persisted mode. Any shuffle mode other than
        // SEQUENTIAL checks the "on" item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int id = -1;
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                if (id >= 0) {
                    item = submenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        // id carries over from the shuffle block, but every path of the switch below assigns it
        // again.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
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
                    default:
                        id = R.id.repeat_mode_off;
                }
                if (id >= 0) {
                    item = subMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // --------------------------------------------------------------
    // Activity lifecycle
    //
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title
        setToolbarTitle(R.string.Audio199694_activity_title);

        // The controls are inflated into the ViewStub. NO_ID lets the inflated root keep the id
        // from the music_controls layout, and the findViewById calls below look up the controls by
        // their ids.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                // The view was not inflated. Hide the stub, which collapses it.
                vs.setVisibility(View.GONE);
            }
        }

        // Players
        if (playButton == null) {
            // The activity itself is the click listener for all six control buttons; onClick tells
            // them apart by id.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Buttons
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later handlers, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {

            // Replaces the -1 sentinel on the first creation of this instance.
            accentColor = AppInfo.getAppNameId(this);
        }

        // Restore any saved instance state.
        boolean trackInfoFetched = false;

        // Restores the dialog and refresh state written by onSaveInstanceState, using the same
        // keys.
        if (savedInstanceState != null) {
            // Restore the track info if it was updated.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was showing. It later shortens the
            // playlist max age to 0.
            trackInfoFetched = gettingTrackItem != null ? true : showingTrackInfo;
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

        // Playlist management
        pendingRefresh = false;

        // While the manager is already loading, no second load starts; its reply reaches the
        // receiver registered in onStart.
        if (!Audio199694_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio199694_track_types,
                    R.array.Audio199694_track_files
            );
            // Expandable playlists are loaded from the saved file. Non-expandable ones are built
            // directly from the four resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24L * 3600L * 1000L; // a day in milliseconds
                // When track info state was restored, the max age passed is 0 instead of
                // 86,400,000 ms.
                if (showingTrackInfo || trackInfoFetched) {
                    maxAge = 0L;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                // Nothing to expand, build the playlist from the resources right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio199694/playlist_673933_627090_199694";
                builder = builder.addTracks(this,
                        R.array.Audio199694_track_files,
                        R.array.Audio199694_track_titles,
                        R.array.Audio199694_track_descriptions,
                        R.array.Audio199694_track_types
                        );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The loader is actively loading the playlist.
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is worked out here; after recreation, the
                // restored value is kept.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio199694_track_types,
                        R.array.Audio199694_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner. Because the menu does not exist yet, the
            // start waits in progressPending.
            if (Audio199694_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the banner ad.
        LinearLayout layoutBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Attaches the ad banner to the content layout.
        AdManager.attach(this, layoutBanner);

        // Remember the display rotation
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read once here and kept in lastRotation.
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply non-swatch colors for now.
        applyThemeColors(-1);
    }

    // Receivers are set up in onStart() method (when the activity is about to be shown)
    @Override
    protected void onStart() {
        super.onStart();

        // Binds the cache service whenever it is not bound; the connection then runs
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Determine the desired player
        playerType = PodcastPreferences.getPlayerType(this);

        // Attempt to bind to the running service
        if (!serviceBound && !serviceBindRequested) {
            // Bound with a START action intent and player type 0. The connection callback then
            // either supplies this playlist to the service or adopts the service's playlist.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START",
                    null,this,AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE",0);

            bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE);
        }
        // Listen to the audio service
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");

            // All three filters include CATEGORY_DEFAULT. Each receiver is registered only while
            // its field is null, and onStop unregisters it and sets the field to null, so
            // registrations stay paired.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        // Now for ringtones
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver,filter);
            }
        }
        // Now for playlist management
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver,filter);
            }
        }
        // Refresh the seek bar
        updateSeekBar();
    }

    // Receivers are released in the onStop() method (when the activity is hidden)
    @Override
    protected void onStop() {
        super.onStop();

        // After unbinding, cacheService keeps its reference, but cacheBound goes false so the next
        // onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Expandable playlists are saved on stop, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio199694_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // The background loop ends at its next isCancelled check, and onPostExecute is
            // skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // serviceBindRequested is cleared too, so the next onStart binds again.
            Audio199694.this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached views are dropped so later calls look them up again; progressUpdater stops
        // touching the bar until then.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a stopped activity does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playlist state are saved on every pause.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
        // Reload or re-expand the playlist depending on the manager's status
        if (playlistExpandable) {
            // After a restart, an EXPANDED status leads to a new expansion and SAVED to a load
            // with a one-day age limit. Any other status leaves the playlist as it is.
            PlaylistStatus loadStatus = Audio199694_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                long maxAge = 24L * 3600L * 1000L; // a day in milliseconds
                loadPlaylistFromFile(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember a pending track info request
        if (gettingTrackItem != null) {
            // The pending track is saved only when set; onCreate treats its presence as track info
            // having been fetched.
            outState.putParcelable("GettingTrackInfo",gettingTrackItem);
        }

        // Preserve the track info dialog.
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // "TrackInfoScrollY" is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressPending);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destruction stops the blinker, cancels any info fetch and drops the audio service
        // reference.
        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true from this call until the next onPause, which resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

}
