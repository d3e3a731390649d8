/*
 * An Android screen that lists the tracks of one playlist and drives playback through a bound
 * playback service, with per-track actions for setting ringtones, sharing, showing track info and
 * managing downloads in a bound cache service. onStart binds both services and registers three
 * broadcast receivers, and onStop undoes each of these. The playlist is either built directly from
 * resource arrays or loaded and expanded by a separate playlist manager service. That service's
 * broadcasts replace the activity's playlist and push it into the playback service. Shuffle and
 * repeat modes persist in one named SharedPreferences file and are read back whenever indicators,
 * menus or rebuilt playlists need them. Setting a sound passes through a write-settings check, a
 * storage permission check and then a ringtone service, with pendingType and pendingIndex carrying
 * the request across the callbacks.
 */
package com.mivorio.dev627090.app673933;

import android.text.format.DateUtils;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.graphics.Color;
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
 * Registers itself as the click listener for the media buttons and as the adapter's row-click and
 * context-menu callback. Row taps therefore end in playTrack, and long-press menus are built here
 * and handled in onContextItemSelected.
 */
public class Audio199666 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * -1 means the app name id has not been looked up yet. onCreate fills it once from AppInfo,
     * and the share actions use it to build their fallback text when no track text is available.
     */
    int appId = -1;
    private static boolean startupCheck = true;
    /**
     * Static, so every instance of this screen shares one navigator; isParentReachable consults
     * it.
     */
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();
    private int toolbarColor;
    /**
     * pendingType and pendingIndex carry a set-sound request across permission dialogs, system
     * settings and permission callbacks. The type is 1 for ringtone, 2 for notification and 3 for
     * alarm, and it doubles as the permission request code. Both fields return to -1 once the
     * request finishes or is abandoned.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    protected RecyclerView recyclerView;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colours used until applyColors replaces them with colours taken from the toolbar
     * theme or the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in the connection callback. serviceBinding marks a bind that
     * is already in flight, so onStart does not issue a second bind before the first connects.
     * onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so turning one off hides the action and also ignores a stale
     * selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAction = true;
    /**
     * Set when the cache connection arrives and cleared on unbind or disconnect. onStart binds
     * again only while this flag is false.
     */
    private boolean cacheBound;
    private Audio199666.CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    /**
     * Toggled on every blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity. Track-info results and progress-dialog removals are routed through it.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    /**
     * Last text written to the title view. It is saved and restored across recreation, and the
     * broadcast receiver compares it against the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu keeps the refresh entry. While it is null, showProgress only
     * sets progressPending, and the spinner is applied once the menu exists.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set when the playlist is
     * expandable, and restored from saved state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When true, the next updateList or service connection starts track 0 and then clears the
     * flag. onCreate always resets it to false.
     */
    private boolean refreshPending;
    private Playlist playlist;
    /**
     * State of the track-info dialog. These fields are saved in onSaveInstanceState so the dialog
     * can be refilled after recreation. trackInfoItem is non-null only while a fetch is in flight.
     */
    boolean showingTrackInfo;
    private View infoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read from callbacks that may run off the main thread. needsMetadata
     * refuses to fetch again for a uri equal to this value, and the value survives recreation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Builds the share text for a single item: the title, then the non-empty artist, album and
     * year in parentheses, then the item's uri when it is shareable. The result is wrapped in the
     * listening_to format string. For example, title "Song", no artist, album "A" and year "1999"
     * give "Song (A, 1999)" before the uri and the formatting are applied. An item without a title
     * falls back to its uri alone.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text;
            String trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three parts is present,
                // and the parts are joined with ", " in the fixed order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                nowPlayingText = trackText;
                // The uri is appended only for items that report a shareable uri, separated from
                // the title by one space.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if ((text = item.uri) != null && text.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The pending fields are stored before any check, so every later callback (the rationale
     * dialog, the permission result, the settings return) can find the request. If storage
     * permission is missing, the user either sees a rationale dialog or is asked directly, with
     * the type as the request code. If permission is already granted, the type maps straight to a
     * RingtoneManager constant, and the pending state is cleared after the call.
     */
    private void requestSetSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Using pendingType as the request code lets
                                        // onRequestPermissionsResult map the answer back to
                                        // ringtone, notification or alarm without any further
                                        // state.
                                        ActivityCompat.requestPermissions(Audio199666.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    // default falls through to the negative case, so any button
                                    // other than OK abandons the request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside 1 to 3 matches no case, so the request only clears the pending
            // fields.
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMS; a value of 0 requires a fresh copy. The answer arrives as a
     * LOADED or NOT_LOADED broadcast in PlaylistManagerReceiver, and NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio199666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199666_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Called by the track-info tasks when they finish. The markers are cleared first, so
     * onSaveInstanceState stops saving the item for a re-fetch. The dialog work is posted through
     * the handler: the posted code removes the progress dialog, fills the info fields and then
     * shows the info dialog, whose onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // This is a reference comparison with whatever ShoutcastInfo.empty() returns,
                    // so only an info object other than that one adds the stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String streamName = info.getSongTitle();
                        // A non-empty stream song title is placed under the track title after two
                        // line separators; otherwise the track title stands alone.
                        if (streamName.length() > 0) {
                            infoTitle = item.title + sep + sep + streamName;
                        } else {
                            infoTitle = item.title;
                        }
                        // Status 0 is reported as offline and any other value as online. The
                        // status, the listener counts and the bitrate each go on their own line,
                        // using the platform line separator.
                        infoShoutcast =
                                (info.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + sep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections, and the scroll position starts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    needsMetadata(item.uri);
                }
            });
        }
    }

    // A stream whose metadata page failed last time is not fetched again.
    private boolean needsMetadata(String uri) {
        // Also returns false for a null uri, so such an item skips the metadata fetch and goes
        // straight to the dialog with empty stream info.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty uri. It then checks whether a file exists at the
     * path the cache service maps the uri to. CacheSyncTask uses this to decide whether a
     * downloaded record still has its file.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * SEQUENTIAL and any unknown mode draw the shuffle icon in the dimmer accent colour. SHUFFLE
     * tints it with the text colour and keeps whatever drawable is already set. The view is looked
     * up on each call, so a missing view is tolerated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it on SHUFFLE. It then applies the
     * mode to the service's playlist. That playlist is reshuffled only when the activity has none,
     * or when matches says the two differ, so a playlist the two sides share is not shuffled
     * twice. The mode is stored under PLAYLIST_MODE, where readShuffleMode finds it, and a toast
     * appears only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist aplaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aplaylist != null) {
            aplaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !aplaylist.matches(playlist) : true)) {
                aplaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The same preferences file is used by setRepeatMode, readShuffleMode and readRepeatMode.
        // commit writes synchronously, so a read that follows immediately sees the new value.
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the accent colour, ALL_TRACKS shows it in the
     * text colour, and ONE_TRACK switches to the repeat-one icon in the text colour. The last
     * colour filter set on each path is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * The mode is pushed to the service first, then to the activity's playlist, the indicator and
     * the REPEAT_MODE preference, so readRepeatMode returns it at once. The service and the
     * playlist are each skipped when absent, but the preference and the indicator are always
     * updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the parent activity class names from a string-array resource.
        String[] names = this.getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Both buttons share the same click listener, which tells them apart by the button argument.
     * Dismissing with back or by touching outside reaches cancelListener instead, and every
     * listener passed here resets the pending request on cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                Audio199666.this.startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Any phone type other than NONE counts as cellular, and a missing telephony service is
     * treated as cellular. The result hides the ringtone context entry and makes setSound refuse
     * ringtones on devices without a phone radio.
     */
    private boolean isCellular() {
        boolean cellular;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            cellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            cellular = true;
        }
        return cellular;
    }

    /**
     * Replaces the refresh item's view with an indeterminate spinner. If the menu is not built
     * yet, the request is deferred through progressPending, which onCreateOptionsMenu honours and
     * onSaveInstanceState preserves.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon when the menu exists, and always clears any deferred spinner
     * request.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. The bar is enabled
     * only when the service is bound and is playing this screen's playlist. With a track loaded,
     * its maximum and progress come from the service, and -1 for position or duration shows as
     * 0:00. The title is read from the service only while titleView is null, which happens after
     * playTrack or onStop. A one-second seekUpdater is scheduled while playing.
     */
    private void refreshControls() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (-1 != duration) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user (fromUser true) seek, and the seek is sent only if
                // this playlist is still the one playing. The time label follows the thumb either
                // way. Programmatic setProgress calls arrive with false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if (b) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(i);
                                }
                                setCurrentTime(TimeFormatter.format(i));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updateControls(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A requested playing state counts only if this screen's playlist is the one the service is
     * playing, so playback started elsewhere still shows Play here. Play and Pause are always
     * shown in opposite states, and both button lookups are cached after the first successful
     * find.
     */
    private void updateControls(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlaylistPlaying();
        }
        if (null == playButton) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the view after the first lookup, and does nothing if the layout has no current-time
     * view.
     */
    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Copies the service position into the bar and the label, and posts itself again one second
     * later for as long as the service reports playing. The chain ends when playback stops or when
     * the service or the seek bar reference becomes null, for example after onStop.
     */
    private Runnable seekUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (null != audioService) {
                        if (null != seekBar) {
                            int position = audioService.getPosition();
                            if (-1 != position) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(seekUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Each tick flips the current-time label between visible and invisible, making the label
     * blink. The timer is started when the service reports Paused and stopped through stopBlinking
     * or in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stopping the timer alone could leave the label invisible partway through a blink, so it is
     * forced visible here. Nothing happens before the label has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both the service and a local playlist are needed; otherwise the method answers false.
     * isSamePlaylist decides whether the service's current playlist is this one, and most
     * transport and broadcast handling depends on this answer.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist aplaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(aplaylist);
        }
        return false;
    }

    /**
     * The first call creates the adapter, passing this activity for all three listener roles.
     * Later calls only swap its playlist. The scroll position saved by savePosition in the
     * activity-private preferences is then restored. A pending refresh starts track 0 when the
     * service is stopped, or when it is paused on a different playlist, and the flag is cleared
     * either way.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio199666));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(aplaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The playlist's current index is moved first, then the row item is read back from the
     * adapter, so a position the adapter cannot supply plays nothing. The service receives this
     * playlist with start position 0 and a play intent carrying the index. The title view is
     * dropped so refreshControls reads the new title. A first bind lets the connection callback
     * refresh the controls; if already bound, they are refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The stored REPEAT_MODE name is parsed, defaulting to OFF when nothing is stored. Only when
     * no preferences object is available does it fall back to the playlist's mode, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            String repeatModeString = sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as readRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the stored default and as
     * the last fallback.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev627090.app673933.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            String shuffleModeString = sp.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reconciles the cache service's records with the playlist and the current playback state on a
     * background thread. The activity field must be set before execute, which the cache connection
     * does. The Boolean result says whether any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199666 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            boolean autoDelete;
            boolean autoDownload;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                autoDelete = CachePrefs.isCachingEnabled();
                autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() takes the place
                    // of the current item, so isSameTrack matches nothing from this list.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The cancel check in the loop condition lets onStop's cancel(true) end a long
                    // scan between items.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is cleared unless caching is enabled
                                // and the file still exists. For example, with caching on and the
                                // file missing it is cleared; with caching on and the file present
                                // it stays; with caching off it is always cleared.
                                if (cacheItem.downloaded && !(autoDelete && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only downloadable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, depending on isStreaming, or PAUSED while paused. A stopped
                            // current track is left unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(autoDelete && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService tmpService = activity.cacheService;
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or an unchanged cache causes no redraw, and the list must still
            // exist.
            if (!this.isCancelled() && updated && activity.recyclerView != null) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the text in statusText even when no title view is found, so it can be saved and
     * compared later. The view lookup is cached until playTrack or onStop drops it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, in the
     * activity-private preferences where updateList reads it back. When a playlist exists, its
     * player state name and current index are stored as well. Nothing is written before the layout
     * manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        spe.putString("playerState", state);
                        int currentTrack = playlist.getCurrentIndex();
                        spe.putInt("currentTrack", currentTrack);
                    }
                    spe.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the current playlist to the service and starts from its current index, or
            // 0 without a playlist, with player type 0 and start position 0. Without a bound
            // service the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", currentIndex);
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
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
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
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = readShuffleMode();
                String msg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(mode, msg);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a stored
                // ONE_TRACK becomes ALL_TRACKS with the repeating-all message. An unknown mode
                // leaves everything unchanged.
                Playlist.RepeatMode mode = readRepeatMode();
                String msg;
                switch (mode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        mode = Playlist.RepeatMode.OFF;
                        break;
                    default:
                        return;
                }
                setRepeatMode(mode, msg);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio199666_activity_title);
        // setInflatedId(-1) means the inflated controls are not given the stub's id. The stub is
        // hidden only if inflation returned no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View container = stub.inflate();
            if (container == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes will not change its own size, so
        // adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo = false;
        if (null != savedInstanceState) {
            // A non-null trackInfoItem means a fetch was in flight when the state was saved.
            // gettingTrackInfo then forces a fresh playlist load below, as does a dialog that was
            // being shown.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // If the manager is idle, an expandable playlist is loaded. The maximum age is 0 when
        // track info is involved, otherwise one day. A non-expandable playlist is built here from
        // the four resource arrays, with the stored modes and this class as owner, and shown at
        // once.
        if (!Audio199666_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199666_track_types,
                    R.array.Audio199666_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.cacheKey = "Audio199666/playlist_673933_627090_199666";
                Playlist.PlaylistExpander resourceEx = ex.addTracks(this,
                        R.array.Audio199666_track_files,
                        R.array.Audio199666_track_titles,
                        R.array.Audio199666_track_descriptions,
                        R.array.Audio199666_track_types);
                resourceEx.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceEx.shuffleMode = readShuffleMode();
                resourceEx.repeatMode = readRepeatMode();
                resourceEx.ownerClassName = this.getClass().getName();
                playlist = resourceEx.build();
                updateList();
            }
        } else {
            // If the manager is busy, only a fresh start recomputes expandability, since saved
            // state already holds it. An expansion in progress shows the spinner, and hideProgress
            // runs when the EXPANDED or ERROR broadcast arrives.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio199666_track_types,
                        R.array.Audio199666_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio199666_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Color.WHITE means no explicit colour, so the initial colours come from the toolbar
        // theme.
        applyColors(Color.WHITE);
    }

    /**
     * Color.WHITE serves as a sentinel: it selects the toolbar theme's text colour; any other
     * value is used directly. The accent is the theme's secondary text colour derived from the
     * text colour, or the text colour itself when the theme cannot be resolved. Transport buttons,
     * the title and the times take the text colour; shuffle and repeat take the accent.
     */
    private void applyColors(int mediaControlColor) {
        int resId;
        if (mediaControlColor != Color.WHITE) {
            textColor = mediaControlColor;
        } else {
            resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
                textColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        }

        accentColor = textColor;
        resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, resId);
            accentColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, textColor);
        }

        ImageView mediaControl = (ImageView) this.findViewById(R.id.play);
        if (mediaControl != null) {
            mediaControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        mediaControl = (ImageView) this.findViewById(R.id.pause);
        if (mediaControl != null) {
            mediaControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        mediaControl = (ImageView) this.findViewById(R.id.prev);
        if (mediaControl != null) {
            mediaControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        mediaControl = (ImageView) this.findViewById(R.id.next);
        if (mediaControl != null) {
            mediaControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        mediaControl = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (mediaControl != null) {
            mediaControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        mediaControl = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (mediaControl != null) {
            mediaControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset. OK and cancel both clear showingTrackInfo, so the dialog is not shown
            // again after recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = b
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and clears both markers. It
                // then removes the dialog, so the next showDialog builds a fresh one and
                // onPrepareDialog starts a new fetch.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View v;
        TextView text;
        View line;
        final ScrollView scroll;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (infoView != null) {
                        text = (TextView) infoView.findViewById(R.id.title_text);
                        if (null != text) {
                            // An empty or missing title is replaced with the no-title string
                            // instead of a blank line.
                            if (infoTitle != null && infoTitle.length() > 0) {
                                text.setText(infoTitle);
                            } else {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        v = infoView.findViewById(R.id.artist_heading);
                        line = infoView.findViewById(R.id.artist_line);
                        text = (TextView) infoView.findViewById(R.id.artist_text);
                        // The same pattern repeats for artist, album, year, stream info and
                        // description: the heading, divider and text are shown together when the
                        // value is non-empty and hidden together otherwise.
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(infoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        v = infoView.findViewById(R.id.album_heading);
                        line = infoView.findViewById(R.id.album_line);
                        text = (TextView) infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(infoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        v = infoView.findViewById(R.id.year_heading);
                        line = infoView.findViewById(R.id.year_line);
                        text = (TextView) infoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(infoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        v = infoView.findViewById(R.id.shoutcast_heading);
                        line = infoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(infoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        v = infoView.findViewById(R.id.description_heading);
                        line = infoView.findViewById(R.id.description_line);
                        text = (TextView) infoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(infoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied through post, so it runs
                                // after the newly set description has been laid out and the offset
                                // can reach the text.
                                scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose uri has not failed before starts a metadata fetch.
                    // Otherwise showTrackInfo runs directly with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (needsMetadata(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            String[] uris = {item.uri};
                            task.execute(uris);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // For tracks that are not live streams, the listener shows the dialog from
                        // the item's own title and description, with empty stream info.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor afd;
                                String trackUri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The folder is prefixed only when it is non-empty; for example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3", and an empty
                                // folder opens "a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                                afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, for example after a restore without one, the
                    // spinner's removal is posted so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the current item's uri when it is shareable. Without a loaded track
                // it uses the local current item, and the final fallback is the app's own name in
                // the listening_to format.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so updateList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the selection is also passed to super
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist is loaded; otherwise they fall through
            // to super.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches each stored mode. Unknown repeat modes check OFF,
        // and submenus that are missing are skipped.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode currentMode = readShuffleMode();
                int checkedMenuId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(checkedMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = readRepeatMode();
                int checkedMenuId;
                switch (mode) {
                    case OFF:
                        checkedMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedMenuId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(checkedMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio199666_PlaylistManager.getStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (null == serviceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable && !Audio199666_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            LinearLayout mediaControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reuses one Toast object, updating its text, so repeated toggles change one toast instead of
     * creating new ones. Empty text shows nothing.
     */
    private void showToast(String text) {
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
     * Requires mounted external storage and a valid row index. Live streams are refused for every
     * sound type, and ringtones are refused when isCellular says there is no phone radio.
     * Otherwise the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, whose result message SetRingtoneReceiver shows as a toast.
     */
    private void setSound(int positionPressed, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(positionPressed) ? playlist.getItem(positionPressed) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. setSound only passes
     * the three constants handled here, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Caches the total-time view on its first successful lookup.
     */
    private void setTotalTime(String time) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Dialog ids for showDialog, removeDialog and the create and prepare switches. The two keys
     * name the stored modes in the shared preferences file that setShuffleMode and setRepeatMode
     * write.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows the spinner; onPrepareDialog picks up trackInfoItem
                // and starts the fetch.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads only downloadable items that are not live streams. Without a bound
                // cache service, the same request goes to the service as a DOWNLOAD intent with
                // autoplay off.
                case 12: {
                    if (playlist != null) {
                        AudioItem albumItem = playlist.getItem(itemId);
                        if (albumItem != null && albumItem.isDownloadable()) {
                            if (!albumItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(albumItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", albumItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as download, but with the third startDownload argument set to true, or
                // AUTOPLAY true when sent by intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem albumItem = playlist.getItem(itemId);
                        if (albumItem != null && albumItem.isDownloadable()) {

                            if (!albumItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(albumItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", albumItem.uri);
                                    intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem albumItem = playlist.getItem(itemId);
                        if (albumItem != null) {
                            cacheService.cancelDownload(albumItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Deleting works without a bound cache service too, by sending a DELETE intent
                // with the uri.
                case 19: {
                    if (playlist != null) {
                        AudioItem albumItem = playlist.getItem(itemId);
                        if (albumItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(albumItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", albumItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    playTrack(itemId);
                    handled = true;
                    break;
                }
                case 15:
                    playTrack(itemId);
                    handled = true;
                    break;
                // Pause and stop reach the service only when the row is the current track of the
                // playlist the service is playing, and both reset the start position and turn
                // autoplay off.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                }
                // For the current playing track, this seeks to 0 and also clears the cached
                // progress. For any other track, only the cached progress is cleared, which needs
                // a bound cache service. The list redraws only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Each sound type first checks write-settings access. If it is missing,
                // requestWriteSettings stores the request, and onActivityResult resumes it through
                // requestSetSound after the settings screen.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                // Builds the text with nowPlayingText and sends it through the system share
                // chooser. A missing row or playlist shows an error toast instead.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = nowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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
                }

                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * The bound service is reached through the binder's serviceRef. On connect, the controls
     * refresh and a paused service starts the blink. If the service already holds a non-empty copy
     * of this playlist, the activity and adapter adopt the service's object so both share one
     * instance; if the service holds none or an empty one, it receives ours. A non-empty different
     * playlist is left in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();
                if (aplaylist != null && aplaylist.size() != 0) {
                    if (playlist.isSamePlaylist(aplaylist)) {
                        playlist = aplaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes after the playlist exchange,
            // whichever playlist ended up in use.
            updateShuffleIndicator(readShuffleMode());
            updateRepeatIndicator(readRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is given this screen's cache file name, and a fresh sync
     * task bound to this activity reconciles the cache records. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.playItem("Audio199666_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199666.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service is playing,
     * so other screens' playback never touches these controls. A state name that is missing or
     * unknown ends handling without changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        // Playing refreshes the controls, which also restarts the one-second seek
                        // updater, shows Pause and stops the blink. Paused shows Play and starts
                        // the blink.
                        case Playing:
                            refreshControls();
                            updateControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControls(false);
                            blinkTimer.start();
                            break;
                        // Stopped resets the bar and the time, shows Play and stops the blink. It
                        // also blanks the title unless the title is the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updateControls(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's new title and the Pause button, and resets
                        // the bar and the time for the incoming track.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            updateControls(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }
                    // The list is redrawn after every state change so rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only when the seek bar is already known; a
                    // missing extra counts as position 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. Non-empty text arriving while
                    // the service is stopped blanks the title unless the title already shows the
                    // placeholder, matching the Stopped handling.
                    String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    String msg = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both the success and the error action end in the same way: any MESSAGE extra is shown as
         * a long toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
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
            String action = intent.getAction();
            // samePlaylist is computed before the playlist is replaced. It is true when a service
            // exists and holds either no playlist or this one; with no service it is false. The
            // loaded playlist then gets the stored modes, is synced into the service, shown,
            // redrawn in the indicators and saved again. Afterwards the controls refresh, and the
            // blink resumes if this playlist is paused.
            if ("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist aplaylist = null;
                boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                aplaylist = Audio199666_PlaylistManager.getCurrentPlaylist();
                if (aplaylist != null) {
                    playlist = aplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded within the maximum age, so the playlist is rebuilt by
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the manager already saved the result, so
                // nothing is written here; the spinner started by expandPlaylist is hidden
                // afterwards.
                Playlist aplaylist = null;
                boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                aplaylist = Audio199666_PlaylistManager.getCurrentPlaylist();
                if (aplaylist != null) {
                    playlist = aplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgress();
            } else if ("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other statuses are ignored.
                // The status extra must be a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track position over to a reloaded copy of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both shown callers have already set the playlist field to newPlaylist. If the service's
        // playlist does not match it and is a different playlist, the method returns without
        // handing the new one to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri, and -1 results when neither is found.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // Only a valid index moves the new playlist's cursor, so an item that is not
                    // found leaves the current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, and the service then
                // adopts the new playlist with its start position reset to 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds an empty expander with the cache key, the stored modes and this class as owner. It
     * places the result in the manager's static slot, where the expansion starts. The four
     * resource array ids tell the service which tracks to expand, and the same file name is used
     * for saving, which the service does right after expanding. The spinner stays up until an
     * EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio199666_PlaylistManager.class);
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.cacheKey = "Audio199666/playlist_673933_627090_199666";
        ex.expandMode = Playlist.ExpandMode.AUTOMATIC;
        ex.shuffleMode = readShuffleMode();
        ex.repeatMode = readRepeatMode();
        ex.ownerClassName = this.getClass().getName();
        Audio199666_PlaylistManager.setCurrentPlaylist(ex.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199666_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199666_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199666_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199666_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199666_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Places the current playlist in the manager's static slot before starting the SAVE action.
     * The file name matches the one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199666.PlaylistManager.action.SAVE", null, this, Audio199666_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", "Audio199666_playlist.json");
        Audio199666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
