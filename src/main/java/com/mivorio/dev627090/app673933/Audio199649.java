/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloads. The
 * playlist is built directly from track resource arrays, or loaded and expanded by the
 * Audio199649_PlaylistManager service, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so the fields holding services, receivers and cached views are valid only
 * between those two calls. Context-menu actions set a track as ringtone, notification or alarm
 * sound through a chain of write-settings and storage permission requests, share a track, manage
 * downloads, or open a track-info dialog filled by a background task. A background task then
 * updates each item's cache state to match what is playing and what is stored.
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
 * Receives row clicks and row context-menu requests from PlaylistAdapter through the two listener
 * interfaces, and button clicks through View.OnClickListener. All of these arrive on the UI thread
 * and act on the same playlist and audioService fields.
 */
public class Audio199649 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstRun = true;

    // Playlist
    private Playlist playlist;
    /**
     * When true, the next service connection or playlist view refresh starts track zero and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean needsRefresh;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Kept so the scroll position can be saved to preferences under "listIndex" and restored after
     * the adapter is set.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lazily and nulled in onStop; updateSeekBar finds it again, and position broadcasts
     * are ignored while it is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * A null value here tells updateSeekBar to refresh the title from the service, so playTrack
     * and onStop clear it on purpose to force that refresh.
     */
    private TextView trackTitleView;
    /**
     * Exactly one of the play and pause buttons is visible at a time; updatePlayPauseButtons swaps
     * them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Brand color
    int brandColor = -1;

    // Colors
    private int toolbarColor;
    /**
     * Starting tint until applyColors replaces it; secondaryColor starts with the same value and
     * is later derived from primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Permission waiting
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this remembers a sound request while the settings screen
     * or a permission dialog is open. Types 1, 2 and 3 mean ringtone, notification and alarm, the
     * same numbers used as context-menu group ids and permission request codes; -1 in either field
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    // State
    private String statusText;

    // Services
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved in instance state so it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the service connects and cleared only in onDestroy, so most callers check it for
     * null before use.
     */
    private AudioService audioService;
    /**
     * Shared by the bind in onStart and the bind in playTrack, so both paths end in the same
     * onServiceConnected setup.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio service, get its instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service instance; the calls below use it
            // without a null check.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Update seekbar and current time
            updateSeekBar();

            // Start blink if paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reset the service playlist
            if (playlist != null && audioService != null) {
                // The service's playlist decides what happens: an empty one is replaced by ours,
                // the same one is adopted, and a different one is left alone so another screen's
                // playback is not disturbed.
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    // Hands the list to the service with autoplay off and start position zero, so
                    // the service is ready but does not start playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Same playlist, so use the instance held by the service
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // and we have to reset the list adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Play track zero if we're just starting
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Set shuffle icon
            updateShuffleIcon(getShuffleMode());

            // Set repeat icon
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its old reference and
            // serviceBinding stays as it was.
            serviceBound = false;
        }
    };

    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * serviceBinding is set as soon as bindService is called, so onStart does not issue a second
     * bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu; each gates both adding the entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; null
     * means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast is reused so quick repeated toggles replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private boolean blinkOn = false;
    /**
     * While playback is paused, each tick of the timer flips the current-time view between visible
     * and invisible, which makes it blink; blinkOn holds the visibility the next tick will apply.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio199649.this.currentTimeView != null) {
                if (Audio199649.this.blinkOn) {
                    Audio199649.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio199649.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A Handler made without a Looper binds to the thread that builds the activity, which is the
     * UI thread, so track-info results posted to it run where views can be touched.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Static, so every instance of this activity shares one navigator.
     */
    private static ParentNavigator parentChecker = new ParentNavigator();
    /**
     * True when the track resources describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly; restored from instance state.
     */
    private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Inflates the layout that holds the recycler, the controls stub and the ad container
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label the base activity reports for this screen type.
        return "Audio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The same listener is attached to both the OK and the Cancel buttons, so it must tell them
     * apart by the which argument; dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new
                android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the set-sound chain, after the write-settings check. It records the request,
     * then acts at once if storage permission is already granted, or asks for it using
     * permissionType as the request code so onRequestPermissionsResult can tell which sound type
     * to set.
     */
    private void requestStoragePermission(int permissionType, int trackId) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackId;
        // Should we show an explanation?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the request waits until the user presses OK
            // in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user first; the permission is
                // requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, so for example an
                                    // alarm request (3) comes back as case 3 in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio199649.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel or any other button drops the pending request so a
                                    // later grant does not act on stale data.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without a button also clears the pending
                            // request.
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                // No rationale needed: request directly with the sound type as request code.
                ActivityCompat.requestPermissions(Audio199649.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // we already have permission, so go ahead and do the action
            switch (permissionType) {
                // Permission already held, so the type maps straight to a RingtoneManager
                // constant: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been carried out, so nothing stays pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23 on, writing system settings such as the default ringtone needs a separate user
     * grant; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        else{
            return true;
        }
    }

    /**
     * First step of the set-sound chain when the settings grant is missing: after the user
     * confirms, the system write-settings screen is opened with request code 50, and
     * onActivityResult continues with the storage step.
     */
    private void requestWriteSettings(int permissionType, int trackId) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package so the settings screen opens
                            // for it.
                            intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                            // Request code 50 is matched in onActivityResult.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
        // without phone hardware, returns false, which hides the ringtone entry and blocks setting
        // a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant was given and a request is still
        // pending, continue to the storage permission step; otherwise forget the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes are left to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty if the request was interrupted, so its length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the index saved before the permission dialog, since the callback
                    // carries only the request code.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether permission was granted or denied.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    /**
     * Picks the control colours and tints the controls. A color of -1 means take the text colour
     * from the toolbar theme; any other value is used as given. The secondary colour is then
     * derived from the primary one through the same theme, and shuffle and repeat start tinted
     * with it until their update methods pick a colour for the current mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // If the theme attribute does not resolve (id 0), primaryColor keeps its earlier
                // value.
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // Default for when the theme lookup below finds nothing.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle and repeat indicators take the secondary colour; updateShuffleIcon and
            // updateRepeatIcon switch them to primary when the mode is active.
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of the set-sound chain. Checks run in order: external storage mounted, playlist
     * present, index valid, not a live stream, and for ringtones a phone radio. Each failure shows
     * its own toast; on success SetRingtoneService is started with the item, the playlist folder
     * and the sound type, and its outcome comes back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;
                // An out-of-range or -1 index leaves trackItem null, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    // A live stream has no fixed file to copy, so it cannot become a sound.
                    if (trackItem.type.isLiveStream()) {
                        // Show error for unable to set live stream
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Show error for unable to set ringtone without phone hardware
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The extra keys must match the names SetRingtoneService reads.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", trackItem);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show error for unable to set sound without external storage mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the view on first use and keeps it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Gives the localised name of a sound type for error messages; anything other than alarm,
     * notification or ringtone throws IllegalArgumentException, and callers pass only those three.
     */
    private String soundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    // Builds the "listening to" share text for a track
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    // Details are joined with ", " in the order artist, album, year, skipping
                    // empty ones.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URI is appended with a single space only for items that allow sharing it.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the URI alone is used, or an empty string if there is none.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as an adapter's no-position value -1, are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }
    }

    /**
     * Makes itemIndex current, then starts the service's play action for that index with the item
     * taken from the adapter. If the adapter has no item there or the service is not yet
     * connected, only the current index changes. Binds the service when not already bound,
     * otherwise refreshes the seekbar at once.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem =
                (adapter != null? (AudioItem)adapter.getItem(itemIndex) : null);
        if(audioItem != null) {
            // Start the service
            if (audioService != null) {
                // The service gets this screen's playlist first, so the index in the intent refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The service reads the track to play from this extra.
                intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Nulling the cached title view makes the next updateSeekBar fetch the now-playing
                // text from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    // Marks the bind as in progress so onStart does not bind again.
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it afterwards. An empty expander shell carrying the cache key, modes and owner class is
     * stored as the manager's current playlist before the intent is sent, since the manager picks
     * up that static value. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199649_PlaylistManager.class);
        Playlist.PlaylistExpander expander  = new Playlist.PlaylistExpander(this);
        // Same cache key as the one used when onCreate builds the playlist directly, so both paths
        // name the same playlist.
        expander.cacheKey = "Audio199649/playlist_673933_627090_199649";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newList = expander.build();
        Audio199649_PlaylistManager.setCurrentPlaylist(newList);
        // The manager receives resource ids rather than data and reads the arrays itself.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199649_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199649_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199649_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199649_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199649_playlist.json");
        // Saving after expansion writes the same file that startPlaylistLoad later reads.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView=(TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is recorded even when the view is missing, because it is saved in instance
        // state and compared against the no-track string elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current playlist: the adapter is created on first use and re-pointed afterwards,
     * then the scroll position stored by savePlaylistPosition is restored. Does nothing before the
     * recycler view exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            int rowResId = R.layout.audio_list_row_audio199649;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, rowResId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences uses a file private to this activity class, the same one
        // savePlaylistPosition writes.
        SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
        if (options != null) {
            int scrollIndex = options.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Start from the first track when a refresh is pending
        if (needsRefresh && playlist != null && audioService != null) {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrack(0);
            }
            needsRefresh = false;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is passed to the service, a failed load starts an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the local playlist is replaced: true when there is no service,
                // or when the service holds a different playlist, in which case its playlist is
                // left alone.
                boolean skipStuff = false;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    skipStuff = true;
                }
                // Modes come from preferences so the user's stored choice overrides whatever the
                // loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Audio199649_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the new list to the service, keeping its current track if it is the
                    // same playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves once after loading so the file matches the modes just applied.
                    savePlaylist();

                    if (!skipStuff) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on this playlist, restart the time blink that a new
                    // screen would otherwise not show.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved playlist could not be loaded, so it is built again by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean skipStuff = false;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    skipStuff = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio199649_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (!skipStuff) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no expanded playlist is available.
                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do after the playlist is saved
            } else if ("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING needs handling here, to stop the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    // Hands the new playlist to the service, keeping the current track when the
    // service is already playing the same playlist
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // A list that still matches only needs its player state copied; the current index
                // is recomputed only when the contents changed.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The old index is kept when it still points at the item the service is
                    // playing.
                    int curIndex = oldList.getCurrentIndex();
                    if (curIndex == -1
                            || !AudioItem.areSame(oldList.getItem(curIndex), audioService.getCurrentItem())) {
                        // The current index does not match the playing item, so look up
                        // where the playing item appears in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Otherwise the playing item is searched for in the new list, first as
                            // an item and then by URI. For example, if it is missing as an item
                            // but its URI is at position 2, the new current index becomes 2.
                            curIndex = newList.indexOf(item);
                            if (curIndex == -1) {
                                curIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // If the item cannot be found (-1), the new list keeps its own current index.
                    if (newList.isValidIndex(curIndex)) {
                        newList.setCurrentIndex(curIndex);
                    }
                }
                // Copies the service's playback state so rows can show whether the current track
                // is playing or paused.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows the service's message extra as a toast for both success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Any action required after successfully setting a ringtone would go here
            } else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
                // Any action required on an error in setting a ringtone would go here
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheHandle;

    /**
     * Once the cache service is connected, a CacheSyncTask runs to align item cache states; onStop
     * unbinds and cancels the task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199649_cache.dat");
            // The task reads the playlist and services through its activity field, so that field
            // is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199649.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Inflates the controls, wires the buttons, restores saved state, and then gets a playlist in
     * one of three ways: wait for a load or expansion already running in the manager, ask the
     * manager to load the saved file, or build the playlist directly from resources when it cannot
     * be expanded. Ends by fixing the volume stream, attaching the ad container and applying theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199649_activity_title);
        // Initialize the music controls if attached
        final ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids inside the inflated layout, so the control buttons found below
            // keep their own ids.
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                // Hide the stub if there is no layout to inflate
                musicControlsView.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // setHasFixedSize is allowed because row changes do not resize the list view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (brandColor == -1) {
            brandColor = AppInfo.getAppNameId(this);
        }
        boolean isShowingProgress = false;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was running, which later forces a fresh
            // playlist load.
            isShowingProgress = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Restored so onCreateOptionsMenu can show the spinner once the refresh item exists.
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is only computed on a fresh start, since a
        // restore already carries it.
        if (Audio199649_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio199649_track_types,
                                R.array.Audio199649_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio199649_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // The playlist manager is idle: load the saved playlist, or build
            // the playlist from the resources if it cannot be expanded
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio199649_track_types,
                            R.array.Audio199649_track_files);
            // Expandable playlists are loaded from the saved file through the manager, and the
            // refresh action is enabled.
            if (playlistExpandable) {
                needRefreshAction = true;
                long timeLimit;
                if (showingTrackInfo || isShowingProgress) {
                    // With the info dialog or its progress showing, the limit is 0 instead of the
                    // usual age.
                    timeLimit = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, sent as the maximum age of
                    // the saved file.
                    timeLimit = 24 * 60 * 60 * 1000; // playlist valid for 24 hours
                }
                startPlaylistLoad(timeLimit);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays and shown at once; no manager round trip is involved.
                Playlist.PlaylistExpander expander  = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio199649/playlist_673933_627090_199649";
                expander = expander.addTracks(this, R.array.Audio199649_track_files,
                        R.array.Audio199649_track_titles,
                        R.array.Audio199649_track_descriptions,
                        R.array.Audio199649_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means use the toolbar theme colours; onToolbarSwatchReady can replace them later.
        applyColors(-1);
    }

    // Asks the playlist manager to load the saved playlist unless it is older than timeLimit
    private void startPlaylistLoad(long timeLimit) {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.action.LOAD",
                null, this, Audio199649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199649_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to the screen, an expandable playlist is refreshed according to the
        // manager's status: an expanded one is expanded again, a saved one is reloaded with the
        // 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199649_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private MenuItem refreshItem;
    private boolean startProgress;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the track-info fields and flags; the dialog's scroll offset is read from the live
        // view only while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        // The item is stored only while a fetch is running; onCreate uses its presence to tell
        // that progress was showing.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the cache service and the audio service, then registers the audio, ringtone and
        // playlist receivers. Each receiver is registered only while its field is null, so a
        // repeated onStart does not register twice.
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        // Skips the bind when bound or already binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action starts the service's setup while binding; the player-type extra
            // passed is 0.
            final Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Broadcasts from the audio service that drive the title, seekbar, buttons and blink.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // All results the playlist manager can report for this screen.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the seekbar up to date from whatever the service already knows.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAltColor) {
        // -1 means no swatch colour, so the control strip keeps its background; the alternate
        // colour goes to applyColors, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchAltColor);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and holds this screen's playlist; with
        // another screen's playlist playing, the play button shows here.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Only checks that the service holds this playlist, not that it is playing; receivers, the
        // seekbar and the next and previous buttons use it to decide whether the service's state
        // belongs to this screen.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onStop() {
        // Undoes onStart. The playlist is saved before teardown unless the manager is already
        // saving or expanding, since a save then could overwrite its result. The running sync task
        // is cancelled, both services are unbound, all receivers are unregistered, and cached
        // views are dropped so they are found again on the next start.
        super.onStop();

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Audio199649_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes updateSeekBar and the title refresh find the views again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
            // as 0.
            int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curIndex == RecyclerView.NO_POSITION) {
                curIndex = 0;
            }
            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor optionsEditor = options.edit();
                if (optionsEditor != null) {
                    optionsEditor.putInt("listIndex", curIndex);
                    if (playlist != null) {
                        // Player state and current track are stored next to the scroll index;
                        // commit writes synchronously.
                        optionsEditor.putString("playerState", playlist.playerState.name());
                        optionsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    optionsEditor.commit();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * The spinner needs the refresh menu item. If the menu is not built yet, startProgress records
     * the request and onCreateOptionsMenu shows the spinner when it creates the item.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(
                    refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Clearing startProgress also cancels a request still waiting for the menu.
        startProgress = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change this screen's controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState playbackState;
                    try {
                        // A missing STATE extra throws NullPointerException and an unknown name
                        // throws IllegalArgumentException; both end handling of this broadcast.
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }

                    switch (playbackState) {
                        // A new track is loading: show its title and the pause button, stop
                        // blinking and reset the time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the current-time blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared, except when it already shows the
                            // no-track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn so their play-state markers follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while the seekbar is not cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A real text is blanked when the
                    // service is stopped and the title shows something other than no-track, which
                    // matches what the Stopped case does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if ( (audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // Service errors appear in the title line.
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Polls the service position once per second while it is playing and stops rescheduling when
     * it is not. After onStop nulls seekBar the next run does nothing and the chain ends. A
     * position of -1 means the service has none and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updateSeekBar() {
        // Looked up again on every call, since onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service holds this playlist, so the user cannot seek
            // in another screen's playback.
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range equals the track duration, so progress values and seek
                    // positions are in the service's position units.
                    seekBar.setMax(audioService.getDuration());
                    // A null title view is the signal to refresh the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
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
                        // Starts the once-per-second poll while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarArg, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code also calls this method but
                        // is ignored here.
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
            }
        }
    }

    /**
     * The manager saves the static current playlist, so it is set before the SAVE intent starts;
     * completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199649.PlaylistManager.action.SAVE",
                null, Audio199649.this, Audio199649_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME",
                "Audio199649_playlist.json");
        Audio199649_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf either
     * returns a constant or throws, so the playlist and service fallbacks are reached only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result= null;

        // The preference file name is fixed, not tied to this class.
        SharedPreferences options = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity",
                MODE_PRIVATE);
        if (options != null) {
            String modeStr= options.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeStr);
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

    /**
     * Sets the shuffle mode on the local playlist and on the service's list, shuffling both when
     * turning it on, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled again only if its order differs from the
                    // local list that was just shuffled.
                    if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences options = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity",
                Context.MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor optionsEditor = options.edit();
            if (optionsEditor != null) {
                optionsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                optionsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as getShuffleMode, using REPEAT_MODE with default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result= null;

        SharedPreferences options = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity",
                MODE_PRIVATE);
        if (options != null) {
            String modeStr= options.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The service receives the repeat mode through its setter, while the local playlist field is
     * set directly; the mode is then stored in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences options = getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity",
                Context.MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor optionsEditor = options.edit();
            if (optionsEditor != null) {
                optionsEditor.putString("REPEAT_MODE", repeatMode.name());
                optionsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and tints it primary; every other mode resets the
            // drawable and tints it secondary.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps to the repeat-one drawable; the active modes are tinted primary and
            // OFF secondary.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service and plays its current
                        // index, 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int currentIndex = 0;
                        if (playlist != null) {
                            currentIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", currentIndex);
                        playIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // If the service holds this playlist, previous goes to the service; otherwise
                    // only the local current index moves and the rows are redrawn, without
                    // starting playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Show the message about no playlist loaded yet
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Next works the same way, moving the local index with a MANUAL advance when
                    // the service is not on this playlist.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Show the message about no playlist loaded yet
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Builds a row's menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 prefetch, 12 download, 13 cancel download, 19 delete download) and the
     * item id is the playlist index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int playlistItemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(playlistItemIndex)) {
                AudioItem item = playlist.getItem(playlistItemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, playlistItemIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check in setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, playlistItemIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, playlistItemIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, playlistItemIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, playlistItemIndex, 0,
                            R.string.audio_context_menu_share);
                }
                // Download entries depend on the cache state: queued or downloading offers cancel,
                // cached offers delete, anything else offers download and prefetch.
                if (item != null && item.isDownloadable() && cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(item.uri);
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, playlistItemIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheService.isCached(item.uri)) {
                        menu.add(19, playlistItemIndex, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(12, playlistItemIndex, 0, R.string.audio_context_menu_download);
                        menu.add(11, playlistItemIndex, 0, R.string.audio_context_menu_prefetch);
                    }
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id gives the playlist index. Handled groups
     * return true; others and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // The sound chain starts with the write-settings grant, then the storage
                        // permission, then setAsSound.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, selectedIndex);
                        } else {
                            requestWriteSettings(1, selectedIndex);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selectedIndex);
                        } else {
                            requestWriteSettings(2, selectedIndex);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selectedIndex);
                        } else {
                            requestWriteSettings(3, selectedIndex);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem curItem = playlist.getItem(selectedIndex);
                            if (curItem != null) {
                                // Share text for the chosen row; the app-name fallback applies
                                // only if the built text is empty.
                                String nowPlayingText = buildNowPlayingText(curItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                            getString(R.string.listening_to,
                                                    AppInfo.getAppName(this, brandColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                // Show error for null item in playlist
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Show error for no playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // The progress dialog (3) starts the info fetch for pendingItem in
                            // onPrepareDialog.
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        // Live streams and items that cannot be downloaded are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Group 11 passes true as the third argument, matching the
                                // AUTOPLAY true extra of the fallback intent; group 12 passes
                                // false for both.
                                cacheService.startDownload(audioItem.uri,
                                        false, true);
                            } else {
                                // Without a bound cache service the request is sent to it as an
                                // intent.
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                    playTrack(selectedIndex);
                    result = true;
                    break;
                case 15:
                    playTrack(selectedIndex);
                    result = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex));
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex));
                        boolean needsNotify = false;
                        // Rewinding the current track seeks the player to 0 and resets stored
                        // progress; for other rows only the stored progress is reset, which needs
                        // the cache service.
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }
                            needsNotify = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                                needsNotify = true;
                            }
                        }
                        if (needsNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        // Unhandled cases fall through to the base class.
        return result || super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned as an action with its own icon, or removed when shareMenuVisible is
        // false.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action applies; a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Refresh stores the scroll position first, then rebuilds the playlist through
                // expansion.
                savePlaylistPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share prefers the service's now-playing text plus the current item's shareable
                // URI; without a service track it falls back to the local current item, and with
                // nothing it falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 &&
                            !itemText.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, itemText);
                        nowPlayingText = itemText;
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if (curItem.hasShareableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += curItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    AppInfo.getAppName(this, brandColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio199649.this,
                            audioService.getClass()));
                }
                result = true;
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
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is shown.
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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

    private boolean retainingInstance;

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored whenever the screen leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track-info dialog state; these values are saved and restored through instance state so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * URI compared by isNewBadHtml; a stream whose URI equals it is not fetched again.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        final Dialog dialog;
        // Dialog 2 shows the track info built from the trackInfo fields; dialog 3 is the
        // indeterminate progress shown while it is fetched.
        switch (whichDialog) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Closing the info dialog either way clears the flag that onSaveInstanceState
                    // and onCreate check.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(whichDialog);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);
        // For dialog 2 each optional field shows with its heading and divider only when it has
        // text; an empty title shows the no-title text instead.
        if (whichDialog == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistTextViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextViewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTextViewHeading != null) {
                        artistTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistTextViewLine != null) {
                        artistTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTextViewHeading != null) {
                        artistTextViewHeading.setVisibility(View.GONE);
                    }
                    if (artistTextViewLine != null) {
                        artistTextViewLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumTextViewHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumTextViewLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTextViewHeading != null) {
                        albumTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumTextViewLine != null) {
                        albumTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTextViewHeading != null) {
                        albumTextViewHeading.setVisibility(View.GONE);
                    }
                    if (albumTextViewLine != null) {
                        albumTextViewLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearTextViewHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearTextViewLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTextViewHeading != null) {
                        yearTextViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearTextViewLine != null) {
                        yearTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTextViewHeading != null) {
                        yearTextViewHeading.setVisibility(View.GONE);
                    }
                    if (yearTextViewLine != null) {
                        yearTextViewLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTextViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTextHeading != null) {
                        shoutcastTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextViewLine != null) {
                        shoutcastTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTextHeading != null) {
                        shoutcastTextHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastTextViewLine != null) {
                        shoutcastTextViewLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTextViewLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTextHeading != null) {
                        descriptionTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextViewLine != null) {
                        descriptionTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; the restored offset would not apply before that.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTextHeading != null) {
                        descriptionTextHeading.setVisibility(View.GONE);
                    }
                    if (descriptionTextViewLine != null) {
                        descriptionTextViewLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (whichDialog == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        AudioItemLoadListener metaListener =
                                new AudioItemLoadListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(metaListener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // The HTML has already been tried once and didn't work,
                        // so don't try it again and just show that there is no data
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    AudioInfoReadyCallback infoCallBack = new AudioInfoReadyCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallBack);
                        infoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String dirName = (playlist != null) ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder, so folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (dirName != null && !"".equals(dirName)) {
                                filename = dirName + "/" + filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new AudioItemSetupRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(infoCallBack);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                // Without a pending item, as after a restore that lost it, an error runnable is
                // posted instead.
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    // Fills the track info fields for a stream, using the server metadata when available
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        // With server metadata, the title is the item title, a blank line and the current song,
        // for example "Station", "", "Song"; the status block lists online state, current and
        // unique listeners, peak, maximum and bitrate on separate lines. Without metadata only the
        // item title is set.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blank for streams; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Can be called from a background task: the fetch state is cleared at once, and the dialog
     * swap from progress to info runs on the UI thread through uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    // A new info display starts at the top rather than at a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink and cancels any running fetch so it cannot post into a destroyed
        // activity.
        if (blinker != null) {
            blinker.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; for example, with lastBadHtml
     * null every non-null URI is new.
     */
    private boolean isNewBadHtml(String htmlString) {
        boolean isNew = false;

        if (htmlString != null) {
            if (!htmlString.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * At most one info fetch runs at a time; pendingItem is the item it belongs to and is saved in
     * instance state.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;

    // Brings the cache states of the playlist's items in line with the player and the stored files
    final class CacheSyncTask extends AsyncTask {
        Audio199649 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isCurrentList is false and
                    // AudioItem.empty() is used as the current item, so no row is marked as
                    // playing.
                    AudioItem currentItem = isCurrentList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded item stays marked only when caching is enabled and
                                // its file exists; with caching off the flag is cleared even if
                                // the file is still there.
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading only when auto-download is on
                                // and the item can be downloaded and is not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: streaming or playing
                            // while playing, paused when paused, and unchanged otherwise.
                            if (isCurrentList && isCurrentItem) {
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
                    // Without an audio service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread; a cancelled task or an unchanged result skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
