/*
 * Drives a playlist screen for audio tracks: a RecyclerView of tracks plus play, pause, previous,
 * next, shuffle, repeat and a seek bar, with playback done by a bound AudioService and download
 * state kept by a bound AudioCacheService. onStart binds both services and registers the broadcast
 * receivers, and onStop undoes each of those steps. The service connections, the receivers and the
 * user's actions all meet in the shared currentPlaylist field and the audioService reference. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio199673_PlaylistManager service, whose broadcasts hand the result back through
 * PlaylistManagerReceiver. Per-track context menus start info lookups shown in managed dialogs,
 * cache actions, sharing, and setting a track as ringtone, notification or alarm sound after a
 * write-settings and storage-permission chain.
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
import java.lang.ref.WeakReference;

public class Audio199673 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Preference file used only for the shuffle and repeat modes; setShuffleMode and setRepeatMode
     * commit to it, and loadShuffleMode and loadRepeatMode read it back, so the modes survive
     * restarts independently of any playlist object.
     */
    private static final String PREFS_NAME = "com.mivorio.dev627090.app673933.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in getPreferences(MODE_PRIVATE), a different file from PREFS_NAME.
     * savePlaylistState writes all three on every pause, while updateListAdapter reads only the
     * list index to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * The same file name goes to the playlist manager for LOAD, SAVE and the save that follows
     * EXPAND, so all three operate on one stored playlist.
     */
    private static final String FILENAME = "Audio199673_playlist.json";

    /**
     * Group ids for the track context menu. onCreateTrackContextMenu passes the same numbers as
     * literals (1, 2, 3, 4, 6, 11, 12, 13, 19) and onContextItemSelected switches on the group id,
     * so a literal and its constant must change together. The values 1 to 3 also serve as runtime
     * permission request codes in requestStorageAndSet and onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_GOTO_BEGINNING = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, once
     * writing is allowed, resumes the ringtone request kept in pendingRequestCode and
     * pendingTrackIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO is what starts an info lookup, because
     * its onPrepareDialog launches the task; DIALOG_TRACK_METADATA displays the result held in the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_METADATA = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean initialized = true;

    /**
     * Info lookup currently running, or null. onPrepareDialog stores a MetadataFetchTask,
     * AssetInfoTask or RemoteInfoTask here and casts back to call execute; the result listeners
     * null it when they report, and the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Static, so one navigator is shared by every instance of this screen; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();

    /**
     * The value -1 marks it as not yet set; onCreate fills it from AppInfo.getAppNameId, and the
     * share actions pass it to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * A ringtone request spans asynchronous steps (write-settings screen, permission rationale,
     * permission prompt), so the context menu group id (1 ringtone, 2 notification, 3 alarm) and
     * the track index are parked here. Both are -1 when nothing is pending, and each path that
     * finishes or abandons the request puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints used before and after applyToolbarTheme runs. iconColor colours the transport buttons,
     * the time and title text and the active state of the shuffle and repeat indicators;
     * toolbarIconColor colours their inactive state.
     */
    private int iconColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBinding marks a bindService call whose callback has not come yet, so
     * onStart does not bind a second time while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareOption = true;
    /**
     * Flipped on every tick of blinkTimer; its value decides whether the next tick shows or hides
     * the current-time text.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; the info listeners and showTrackInfo post here
     * so that dialog and view changes run on that thread whatever thread delivered the result.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Content view of DIALOG_TRACK_METADATA, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads the scroll position of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Everything the metadata dialog shows. showTrackInfo or TrackInfoLoadListener fills these
     * fields just before showDialog(DIALOG_TRACK_METADATA), and the instance bundle saves and
     * restores them so the dialog can be rebuilt after the activity is recreated. A null or empty
     * field hides its whole section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * saved as a Parcelable, and cleared once a result arrives or the lookup is cancelled;
     * onPrepareDialog reads it to decide which task to start.
     */
    AudioItem pendingTrackItem;

    /**
     * Compared against a live stream uri by isNewHtml: a uri equal to this value skips the network
     * statistics lookup and shows only the item's own fields. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the metadata dialog is meant to be visible. OK and cancel on that dialog clear
     * it; it is saved so onCreate can tell that a dialog is being restored and load the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and AudioServiceReceiver compares it with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is registered in onStart only when its field is null and is unregistered and
     * nulled in onStop, so the null check is what keeps registration single.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. The delete and download actions fall back to sending an intent to
     * AudioCacheService while this is still null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refresh action item, or null when the options menu does not exist yet or the refresh action
     * was removed. showProgress uses progressPending to defer the spinner until this item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * True when the playlist comes through the playlist manager service (load or expand) rather
     * than straight from resource arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both a playlist and the audio service exist plays track 0
     * and clears the flag; onServiceConnected and updateListAdapter both check it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    private CacheStateTask cacheStateTask;

    /**
     * Builds the share text for an item through the listening_to string. With a title the name is
     * the title, then a parenthesised list of whichever of artist, album and year are non-empty,
     * then the uri when the item reports a shareable one; for example title "Song", empty artist,
     * album "LP", year "1999" and no shareable uri gives "Song (LP, 1999)". Without a title the
     * uri alone is used. A null item, or one with neither title nor uri, still returns the
     * formatted string with an empty name.
     */
    private String describeTrack(AudioItem item)
    {
        String name = "";

        if(item != null) {
            String title, artist, album, year;
            title = item.title;
            if(title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                name = title;

                // The parentheses appear only when at least one of the three parts exists, and
                // each comma separates two parts that are both present, so no stray separator is
                // produced.
                if(hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if(hasArtist) {
                        name += artist;
                        if(hasAlbum) {
                            name += ", " + album;
                        }
                        if(hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        name += album;
                        if(hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                // Only checked on the titled path; the space is added because name already holds
                // the title here.
                if(item.hasShareableUri()) {
                    if(name.length() > 0) name += " ";
                    name += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Second step of a ringtone request, after write-settings access. ringtoneType is the context
     * menu group id (1, 2 or 3), not a RingtoneManager constant. Without storage permission it
     * either explains first through a confirm dialog or asks at once, using the group id as
     * request code so onRequestPermissionsResult can map the answer back; with permission it calls
     * setAsSound immediately and clears the pending fields.
     */
    private void requestStorageAndSet(int ringtoneType, int trackIndex)
    {
        // Stored before any prompt because the dialog listener and onRequestPermissionsResult run
        // later and read these fields instead of the arguments.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which equals
                                // ringtoneType unless a later request replaced it before the user
                                // answered.
                                ActivityCompat.requestPermissions(Audio199673.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Declining, or any other button, abandons the request so a later
                            // permission result cannot reuse a stale track index.
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Back or a touch outside the dialog also abandons the request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio199673.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission already held: map the group id to the RingtoneManager type. Any other
            // value does nothing, yet the pending fields are still cleared.
            switch (ringtoneType) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles, the latter by
     * expanding from resources. maxAge is in milliseconds: onCreate passes 0 while a track info
     * dialog is being restored and 86,400,000 (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.action.LOAD", null,
                Audio199673.this, Audio199673_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns an item plus optional stream statistics into the metadata dialog. The lookup is
     * finished once this is called, so the task and pending item are cleared first. The UI work is
     * posted to the handler because MetadataLoadListener may call in from the task's callback
     * thread; the runnable removes the progress dialog before showing the metadata one.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so the sentinel passed by
                    // TrackInfoErrorRunnable and onPrepareDialog takes the plain branch below.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        if(info.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the item title, a blank
                            // line, then the song; for example "Radio" and "Tune" give Radio, an
                            // empty line, then Tune.
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (any non-zero status counts as online),
                        // current and unique listeners, peak, maximum, and bitrate, each formatted
                        // by its own string resource.
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections rather than showing values left from a
                    // previous track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_METADATA);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives the result of AssetInfoTask or RemoteInfoTask. The activity is held weakly so a
     * running lookup neither keeps a finished activity alive nor touches it; when the reference is
     * gone the result is dropped. A null result falls back to the item's own fields through
     * TrackInfoErrorRunnable.
     */
    static class TrackInfoLoadListener implements TrackInfoListener
    {
        AudioItem item;
        private WeakReference<Audio199673> parent;

        TrackInfoLoadListener(Audio199673 parent, AudioItem item)
        {
            this.parent = new WeakReference<>(parent);
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            final Audio199673 activity = parent.get();
            if(activity != null) {
                activity.trackInfoTask = null;
                activity.pendingTrackItem = null;
                if(activity.handler != null) {
                    // Copied into a final local because the item field is nulled at the end of
                    // onTrackInfo, before the posted runnable gets to run.
                    final AudioItem loadedItem = item;
                    if(info == null) {
                        activity.handler.post(new TrackInfoErrorRunnable(activity, loadedItem));
                    }
                    else {
                        activity.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String newline = System.getProperty("line.separator");
                                if(info.title != null && info.title.length() > 0) {
                                    // The tag title is appended under the playlist title after a
                                    // blank line; an empty tag title leaves the playlist title
                                    // alone.
                                    activity.trackInfoTitle = loadedItem.title + newline + newline + info.title;
                                }
                                else {
                                    activity.trackInfoTitle = loadedItem.title;
                                }
                                activity.trackInfoArtist = info.artist;
                                activity.trackInfoAlbum = info.album;
                                activity.trackInfoYear = info.year;
                                // Tag results carry no stream statistics, so that section is
                                // hidden.
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoDescription = info.description;
                                activity.trackInfoScrollY = 0;
                                activity.showingTrackInfo = true;
                                activity.showDialog(DIALOG_TRACK_METADATA);
                            }
                        });
                    }
                }
            }
            item = null;
        }
    }

    /**
     * Receives the live stream statistics from MetadataFetchTask. It reports through
     * showTrackInfo, which posts its own runnable, or through TrackInfoErrorRunnable when the
     * fetch returned null. Like TrackInfoLoadListener it holds the activity weakly and drops the
     * result once the activity is gone.
     */
    static class MetadataLoadListener implements MetadataFetchTask.LoadListener
    {
        AudioItem item;
        private WeakReference<Audio199673> parent;

        MetadataLoadListener(Audio199673 parent, AudioItem item)
        {
            this.parent = new WeakReference<>(parent);
            this.item = item;
        }

        @Override
        public void onLoaded(final ShoutcastInfo info)
        {
            Audio199673 activity = parent.get();
            if(activity != null) {
                activity.trackInfoTask = null;
                activity.pendingTrackItem = null;
                if(activity.handler == null) return;
                if(info == null) {
                    activity.handler.post(new TrackInfoErrorRunnable(activity, item));
                }
                else {
                    activity.showTrackInfo(item, info);
                }
                item = null;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between fetching live stream statistics and showing the item's own fields; a null uri
     * therefore never triggers a fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Posted by onPrepareDialog when the info progress dialog is prepared with no pending item; it
     * shows the no_track message if the activity still exists.
     */
    static class NoItemRunnable implements Runnable
    {
        private WeakReference<Audio199673> parent;

        NoItemRunnable(Audio199673 parent)
        {
            this.parent = new WeakReference<>(parent);
        }

        @Override
        public void run()
        {
            Audio199673 activity = parent.get();
            if(activity != null) {
                activity.showToast(activity.getString(R.string.no_track));
            }
        }
    }

    /**
     * Fallback for a failed lookup: a null task result, a failed asset open, or a null statistics
     * result. Passing ShoutcastInfo.empty() makes showTrackInfo show only the title and
     * description the item carries.
     */
    static class TrackInfoErrorRunnable implements Runnable
    {
        private AudioItem item;
        private WeakReference<Audio199673> parent;

        TrackInfoErrorRunnable(Audio199673 parent, AudioItem item)
        {
            this.parent = new WeakReference<>(parent);
            this.item = item;
        }

        @Override
        public void run()
        {
            Audio199673 activity = parent.get();
            if(activity != null) {
                // Show the basic information the item itself carries
                activity.showTrackInfo(item, ShoutcastInfo.empty());
            }
            item = null;
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the muted toolbarIconColor; SHUFFLE keeps whatever icon
     * is set and tints it with iconColor to mark it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Assume sequential
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the playlist inside the service,
     * updates the indicator, persists the mode and optionally toasts. The service playlist is
     * reshuffled only when its order differs from the local one; when both fields name one object,
     * as after onServiceConnected adopts the service's playlist, that object has just been
     * shuffled above and the order check compares it with itself. The options menu passes null to
     * get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage)
    {
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(currentPlaylist != null) {
                    if(!servicePlaylist.hasSameOrder(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if(showMessage != null && showMessage.length() > 0) showToast(showMessage);
    }

    /**
     * OFF shows the plain repeat icon in the muted colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in iconColor. The icon shape therefore tells ONE_TRACK from
     * ALL_TRACKS, and the tint tells on from off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Assume RepeatMode.Off
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist; the local playlist, the indicator and the stored preference are updated the same
     * way as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(showMessage != null && showMessage.length() > 0) showToast(showMessage);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal by back or an
     * outside touch, where no button is reported.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button and hides play only when playback is running and the service holds
     * this screen's playlist; in every other case play is shown. The buttons are looked up lazily
     * because they live in the layout inflated from the ViewStub in onCreate.
     */
    private void updateControls(boolean isPlaying)
    {
        boolean playbackActive = isPlaying && isPlaylistActive();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playbackActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Checks the disk, not the cache records: true only when the cache service is bound, the uri
     * is non-empty and a file exists at the path the service computes for it.
     */
    private boolean isCachedFile(String uri)
    {
        boolean isCached = false;
        if(audioCacheService != null) {
            if(uri != null && uri.length() > 0) {
                File file = new File(audioCacheService.getFilePath(uri));
                isCached = file.exists();
            }
        }
        return isCached;
    }

    /**
     * Reconciles cache records with the files on disk and with live playback off the main thread,
     * then redraws the list if anything changed. The audio field must be set before execute, which
     * cacheConnection does, and the task reads that activity's playlist and service fields
     * directly. onStop cancels it; the loops check isCancelled between items so a cancel ends the
     * work early.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio199673 audio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed;
            if(audio.currentPlaylist != null && audio.audioCacheService != null) {
                // autoDelete takes CachePrefs.isCachingEnabled() and autoDownload takes
                // CachePrefs.isAutoDownloadEnabled().
                boolean autoDelete = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if(audio.audioService != null) {
                    // When this screen's playlist is not the service's, currentItem is
                    // AudioItem.empty(); isCurrent is then only used together with
                    // isActivePlaylist, so no row is treated as the playing one.
                    boolean isActivePlaylist = audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.currentPlaylist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if(audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    // A record marked downloaded is cleared when autoDelete is
                                    // false, or when the file is gone. For example, with caching
                                    // enabled and the file deleted from disk, the record flips to
                                    // not downloaded and changed becomes true; with the file
                                    // present it is left alone.
                                    if(!autoDelete || !audio.isCachedFile(uri)) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when auto-download is on and the
                                // item is downloadable and not a live stream; starting a download
                                // does not set changed.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // This one is not the one playing now
                                    if(!isActivePlaylist || !isCurrent) {
                                        // Any row other than the current track of the active
                                        // playlist that still says PLAYING or STREAMING is reset
                                        // to STOPPED, so at most that one row shows as playing.
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is written from the service's live state
                            // even when it had no cache record; a service that is neither playing
                            // nor paused leaves the record unchanged.
                            if(isActivePlaylist && isCurrent) {
                                if(audio.audioService.isPlaying()) {
                                    if(audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Do auto-delete cleanup
                    int count = audio.currentPlaylist.size();
                    // Without the audio service only the downloaded-flag check runs; playback
                    // statuses are left as they are.
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            if(audio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(!autoDelete || !audio.isCachedFile(uri)) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if(audio.currentPlaylist != null) {
                    AudioCacheService service = audio.audioCacheService;
                }
                // No playlist or no cache service: nothing to reconcile.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the views. The whole list is redrawn because any row
            // may have changed.
            if(!isCancelled() && changed) {
                if(audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * First step of a ringtone request when the app may not write system settings. OK opens the
     * system screen for this package with startActivityForResult; returning lands in
     * onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which continues into requestStorageAndSet
     * if access was granted. Declining or dismissing clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app673933"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs once the audio service is bound. It refreshes the seek bar, then reconciles playlists:
     * a service with no or an empty playlist is given this screen's playlist without auto-play; a
     * service already holding the same playlist has its instance adopted, so current index and
     * shuffle order are shared from then on; any other playlist stays untouched. Finally the
     * indicators are refreshed from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service keeps the time text still instead of blinking.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) blinkTimer.stop();
            }

            if(currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if(currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // From here on currentPlaylist and the service's playlist are the same object,
                    // and the adapter is moved to it so rows reflect the service's index.
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Update list adapter
                    PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(oldAdapter != null) {
                        oldAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was bound starts the first track now.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On bind, loads the cache file named here and then starts a fresh CacheStateTask, so row
     * states match disk and playback as soon as the cache service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio199673_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.audio = Audio199673.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible. AudioServiceReceiver
     * starts it on Preparing, Playing and Stopped and stops it on Paused; onServiceConnected and
     * the playlist-loaded path also stop it when the service is paused, and onDestroy stops it for
     * good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Both SetRingtoneService actions end the same way: the MESSAGE extra, when present, is shown
     * as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR".equals(action)) {
            }
            String message = intent.getStringExtra("com.mivorio.dev627090.app673933.SetRingtoneService.MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces
     * currentPlaylist, takes the stored repeat and shuffle modes, is merged with what the service
     * plays and is shown; a missing file triggers expansion from resources; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares with the previous
                // local playlist: the service gets the new one only if it had none or was playing
                // this screen's playlist.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio199673_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Called after the assignment above, so inside mergePlaylist currentPlaylist
                    // and newPlaylist are the same object.
                    mergePlaylist(currentPlaylist);

                    updateListAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the loaded playlist back through the manager; the PLAYLIST_SAVED
                    // broadcast that follows is ignored below.
                    savePlaylistToFile();
                    if(updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar and blink state are refreshed because isPlaylistActive may have
                    // changed with the new playlist.
                    updateSeekBar();
                    if(audioService != null && isPlaylistActive()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) blinkTimer.stop();
                        }
                    }
                }
            }
            else if("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not available on file
                expandPlaylist();
            }
            else if("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reload the playlist
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Same handling as PLAYLIST_LOADED, except that no save is sent here, since
                // expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio199673_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergePlaylist(currentPlaylist);

                    updateListAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if(updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist even when no playlist came back.
                hideProgress();
            }
            else if("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev627090.app673933.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // valueOf needs the extra to hold exactly the name of a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; other statuses leave the
                            // screen unchanged.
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
     * Turns the audio service's broadcasts into control, title and seek bar updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started elsewhere does not drive these controls.
            if(!isPlaylistActive()) return;
            if("com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.STATE");
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // A missing state extra makes valueOf throw NullPointerException and an
                    // unknown name IllegalArgumentException; either way the broadcast is dropped.
                    return;
                }
                switch(state) {
                    // Preparing: show the service's now-playing text, switch to the pause button,
                    // start blinking and reset the seek bar and time to the start.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Looked up again here because onStop clears the cached seekBar reference.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControls(false);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it currently shows the no_track message,
                        // which is left in place.
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updateControls(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: back to the play button, and the time text stops blinking.
                    case Paused:
                        updateControls(false);
                        if(blinkTimer != null) blinkTimer.stop();
                        break;
                }
                // Rows are redrawn after every state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Position is in the same units as the seek bar maximum, which updateSeekBar
                    // sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev627090.app673933.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by no_track. Non-empty text is blanked when the service
                // is stopped and the title is not the no_track message; for example a late "Song"
                // arriving after a stop leaves the title empty.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null) {
                    // If the service is stopped, see if the title we have was the
                    // stopped message.
                    AudioService.PlaybackState state = audioService.getState();
                    if(state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.mivorio.dev627090.app673933.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE");
                // Error text replaces the title only when the broadcast carries one.
                if(message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Polls the service once a second while it plays: each run updates the seek bar and time, then
     * posts itself again after 1000 ms only if the service is still playing. The loop ends on its
     * own when playback stops, the service reference is gone, or onStop has nulled seekBar. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null) return;
            if(seekBar == null) return;
            int position = audioService.getPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if(audioService.isPlaying()) {
                // Post a delayed callback
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up the screen in order: toolbar title, music controls from a ViewStub, click listeners,
     * the list, restored state, then the playlist source. A non-expandable playlist is built at
     * once from resource arrays; an expandable one is loaded through the playlist manager unless
     * the manager is already loading or expanding, in which case the result arrives later through
     * PlaylistManagerReceiver, registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio199673_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking a
            // new one from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Caches the buttons that updateControls toggles.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // True when a metadata dialog was showing or a lookup was pending at save time; it makes
        // the playlist load below use a max age of 0.
        boolean canRestoreTrackInfoDialog = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            canRestoreTrackInfoDialog = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // The saved title is shown straight away, before the service connects and sends
                // its own text.
                setTrackTitle(statusText);
            }

            // A spinner requested before the menu existed is carried over so onCreateOptionsMenu
            // can start it.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // Only when the manager is idle does this screen choose a source; otherwise a load or
        // expansion is already under way and its broadcast will deliver the playlist.
        if(!Audio199673_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199673_track_types,
                    R.array.Audio199673_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 3600 * 24 * 1000 gives 86,400,000 milliseconds.
                long maxAge;
                if(showingTrackInfo || canRestoreTrackInfoDialog) {
                    // Use the saved version while the track info dialog is being restored
                    maxAge = 0;
                }
                else {
                    maxAge = 3600 * 24 * 1000; // 24 hours
                }
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable path: the playlist is built in place from four resource arrays
                // and shown at once, and needRefreshAction is not set here, so a fresh launch gets
                // no refresh item.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same cache key string is used in expandPlaylist; the two must change
                // together.
                expander.cacheKey = "Audio199673/playlist_673933_627090_199673";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio199673_track_files,
                        R.array.Audio199673_track_titles,
                        R.array.Audio199673_track_descriptions,
                        R.array.Audio199673_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                updateListAdapter();
            }
        }
        else {
            if(savedInstanceState == null) {
                // On a fresh launch the flags are computed here; after recreation the restored
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio199673_track_types,
                        R.array.Audio199673_track_files);
            }

            if(Audio199673_PlaylistManager.isExpanding(this)) {
                // A spinner only for an expansion; a plain load shows none.
                showProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for colours derived from the toolbar theme; onToolbarSwatchReady calls again
        // with a concrete text colour.
        applyToolbarTheme(-1);
    }

    /**
     * Computes iconColor from the argument or, for -1, from the toolbar theme's text colour, then
     * toolbarIconColor as that theme's secondary text colour based on iconColor, and tints every
     * control. With no toolbar theme attribute and -1 passed, iconColor keeps its previous value
     * and toolbarIconColor becomes equal to it.
     */
    private void applyToolbarTheme(int color)
    {
        if(color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            iconColor = color;
        }

        toolbarIconColor = iconColor;
        int controlColorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(controlColorTheme != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, controlColorTheme), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(iconColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions are ignored; any other position starts that track.
        if(pos >= 0) {
            playTrack(pos);
        }
    }

    /**
     * Builds the per-track menu. Every item's id is the track index and its group id the action,
     * which is how onContextItemSelected recovers both. Info appears only when the item exists;
     * ringtone needs both the allowRingtone flag and a phone radio; the cache choices depend on
     * the download state.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if(currentPlaylist == null) return;
        if(!currentPlaylist.isValidIndex(trackIndex)) return;
        AudioItem item = currentPlaylist.getItem(trackIndex);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(allowRingtone && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if(allowNotificationSound) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if(allowAlarmSound) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(allowShare) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // Cache options need a downloadable item and a bound cache service. Queued or downloading
        // items offer cancel, cached items offer delete, and anything else offers download (12)
        // and download-and-play (11).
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

    /**
     * Handles the control bar buttons; each acts through the service when it holds this screen's
     * playlist and otherwise only on the local playlist where that makes sense.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // Play hands this screen's playlist to the service first, replacing whatever
                    // it held, then asks it to play the playlist's current index, or 0 when there
                    // is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio199673.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio199673.this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio199673.this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
                // With the service on this playlist, previous and next go through it; otherwise
                // only the local selection moves and the list is redrawn, and without a playlist
                // an error toast is shown.
                if(isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio199673.this, audioService.getClass()));
                }
                else if(currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio199673.this, audioService.getClass()));
                }
                else if(currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles against the stored mode rather than the indicator's look.
                if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each new
                // mode.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * Dispatches the track context menu. The item id carries the track index and the group id the
     * action; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if(currentPlaylist != null) {
                        final AudioItem trackItem = currentPlaylist.getItem((int) trackIndex);
                        if(trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Must be set before showDialog, since onPrepareDialog of the progress
                            // dialog reads it to start the lookup.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    if(allowRingtone) {
                        // Ringtone, notification and alarm each run the same chain: write-settings
                        // access first, then storage permission, then setAsSound, with
                        // pendingRequestCode and pendingTrackIndex carrying the request across the
                        // asynchronous steps.
                        if(canWriteSettings()) {
                            requestStorageAndSet(CONTEXT_MENU_SET_RINGTONE,
                                    (int) trackIndex);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, (int) trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    if(allowNotificationSound) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(CONTEXT_MENU_SET_NOTIFICATION, (int) trackIndex);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION, (int) trackIndex);
                            // See onActivityResult for request code
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    if(allowAlarmSound) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(CONTEXT_MENU_SET_ALARM, (int) trackIndex);
                        }
                        else {
                            requestWriteSettings(CONTEXT_MENU_SET_ALARM, (int) trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if(allowShare) {
                        Intent intent = null;
                        if(currentPlaylist != null) {
                            // Share has to use the info to show so grab
                            // from item at 'trackIndex' from currentPlaylist
                            AudioItem itemToDescribe = currentPlaylist.getItem((int) trackIndex);
                            if(itemToDescribe != null) {
                                // The share subject describes the long-pressed track, not the
                                // playing one; an empty result falls back to a listening_to
                                // message with the app name.
                                String subject = describeTrack(itemToDescribe);
                                if(subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if(currentPlaylist != null) {
                        final AudioItem cacheItem = currentPlaylist.getItem((int) trackIndex);
                        if(cacheItem != null) {
                            // With the cache service bound the call is direct; otherwise a DELETE
                            // intent started on AudioCacheService carries the uri without a
                            // binding.
                            if(audioCacheService != null) {
                                audioCacheService.deleteItem(cacheItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if(currentPlaylist != null) {
                        final AudioItem cacheItem = currentPlaylist.getItem((int) trackIndex);
                        // Live streams are never downloaded. The bound call's third argument and
                        // the AUTOPLAY extra are true here and false for plain download, the only
                        // difference between the two actions.
                        if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if(currentPlaylist != null) {
                        final AudioItem cacheItem = currentPlaylist.getItem((int) trackIndex);
                        if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev627090.app673933.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if(currentPlaylist != null && audioCacheService != null) {
                        final AudioItem cacheItem = currentPlaylist.getItem((int) trackIndex);
                        if(cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    // Both play actions start the track through playTrack.
                    playTrack((int) trackIndex);
                    break;
                case CONTEXT_MENU_CACHE_AND_PLAY:
                    playTrack((int) trackIndex);
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop apply only to the current track of the playlist the service
                    // is playing; for any other row they do nothing.
                    if(audioService != null &&
                            currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex((int) trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio199673.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if(audioService != null &&
                            currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex((int) trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio199673.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case CONTEXT_MENU_GOTO_BEGINNING:
                    if(audioService != null && currentPlaylist != null) {
                        // For the playing track the service seeks to 0 and the stored progress is
                        // reset; for another track only the stored progress in the cache is reset.
                        // Rows are redrawn only when something was reset.
                        boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex((int) trackIndex);
                        boolean changed;
                        if(isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(
                                        currentPlaylist.getUri((int) trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(
                                    currentPlaylist.getUri((int) trackIndex), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Creates the two managed dialogs; the platform keeps each until removeDialog, and
     * onPrepareDialog runs on every show. OK and cancel on the metadata dialog clear
     * showingTrackInfo so it is not brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_METADATA:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the spinner stops a running lookup and removes the dialog, so
                        // the next show creates it afresh and onPrepareDialog starts a new lookup.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * For the metadata dialog, copies the trackInfo fields into the view; each of artist, album,
     * year, stream statistics and description shows its heading, rule and text only when the field
     * is non-empty, and an empty title shows track_has_no_title. For the progress dialog, it
     * starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == DIALOG_TRACK_METADATA) {
            if(showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if(trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if(scrollView != null) {
                            // Scrolling is posted because the text has just been set and the
                            // ScrollView has not laid it out yet; this restores the position saved
                            // in onSaveInstanceState.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(dialogId == DIALOG_GETTING_TRACK_INFO) {
            // pendingTrackItem is saved in onSaveInstanceState and restored in onCreate, so a
            // progress dialog shown again after recreation can start the lookup from it.
            AudioItem item = pendingTrackItem;
            if(item != null) {
                // Live streams get network statistics through MetadataFetchTask unless isNewHtml
                // rejects the uri, in which case only the item's own fields are shown.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataLoadListener listener = new MetadataLoadListener(Audio199673.this, item);
                        trackInfoTask = new MetadataFetchTask(listener);
                        ((MetadataFetchTask) trackInfoTask).execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                    // Asset tracks are read from a file descriptor opened here; other tracks go to
                    // RemoteInfoTask with their uri.
                    if(item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String uri = item.uri;
                            // uri is relative to the playlist folder when one is set
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                // For example folder "music" and uri "a.mp3" open "music/a.mp3"
                                // from the assets.
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetInfo = getAssets().openFd(uri);
                            ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{assetInfo});
                        }
                        catch(IOException e) {
                            // Opening the asset failed: the lookup is abandoned and the basic info
                            // is shown through TrackInfoErrorRunnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoErrorRunnable(Audio199673.this, item));
                            }
                        }
                    }
                    else {
                        trackInfoTask = new RemoteInfoTask(listener);
                        ((RemoteInfoTask)trackInfoTask).execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if(handler != null) {
                    handler.post(new NoItemRunnable(Audio199673.this));
                }
            }
        }
    }

    /**
     * True when the service reference exists and holds the same playlist as this screen, by
     * isSamePlaylist; most playback controls and broadcasts are gated on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the app may always write system settings; from 23 on the user must grant it
     * through the system screen.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio, which hides the ringtone option and blocks setting a
     * ringtone. When the TelephonyManager is unavailable the device is assumed to have one.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Label for a RingtoneManager type used in error toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass the three types.
     */
    private String getSoundTypeName(int type)
    {
        String message = "";
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return message;
    }

    /**
     * Shows the indeterminate spinner as the refresh item's action view. If the menu is not
     * created yet, progressPending remembers the request and onCreateOptionsMenu calls here again.
     */
    private void showProgress()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a spinner requested before the menu existed is not started
     * later.
     */
    private void hideProgress()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private TextView currentTimeView;

    /**
     * The view is looked up lazily and cached, so a missing view is retried on every call.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private TextView totalTimeView;

    private void setTotalTime(String time)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playing track selected. If
     * the service's playlist matches currentPlaylist, no index is changed; if it is neither that
     * nor the same playlist as newPlaylist, the service is left alone. Otherwise the service's
     * current index is kept when its item is the playing one, else the playing item is searched in
     * newPlaylist, first as an item and then by uri. The player state is copied, and the service
     * then gets newPlaylist at position 0; a service with no playlist gets it directly.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if(audioService == null || newPlaylist == null) return;
        Playlist activePlaylist = audioService.getPlaylist();
        if(activePlaylist != null) {
            Playlist.prepare();
            if(activePlaylist.matches(currentPlaylist)) {
                // Merge not needed
            }
            else if(!activePlaylist.isSamePlaylist(newPlaylist)) {
                // Not compatible with either; don't do anything yet
                return;
            }
            else {
                int index = activePlaylist.getCurrentIndex();
                // Example: active index 3 whose item is the one playing keeps 3; an active index
                // of -1 with the playing uri at 5 in the new list selects 5.
                if(index == -1 || !AudioItem.areSame(activePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
                    if(index == -1) {
                        index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
                    }
                }

                if(newPlaylist.isValidIndex(index)) {
                    // Point the new playlist at the track that is playing right now
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private CacheLoader cacheLoader;

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * first visible row stored by savePlaylistState, 0 when none. If a refresh is pending and the
     * service exists, the first track plays when the service is stopped, or paused on a different
     * playlist; the flag clears only when both playlist and service exist, leaving the other case
     * to onServiceConnected.
     */
    void updateListAdapter()
    {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                        this, this, currentPlaylist, R.layout.audio_list_row_audio199673);
                recyclerView.setAdapter(adapter);
            }
            else {
                // Update list adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(refreshPending) {
                if(currentPlaylist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrent = currentPlaylist.isSamePlaylist(servicePlaylist);
                    if(audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so the text still gets saved with
        // the instance state.
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Looks the seek bar up on every call because onStop clears the reference. When the service
     * holds this playlist it enables the bar, sets its maximum to the track duration, shows
     * current and total times, starts the one-second polling if playing, installs the drag
     * listener and syncs the play and pause buttons; otherwise the bar is disabled.
     */
    void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show active track from audio service
                    if(titleView == null) {
                        // The service title is pulled only while titleView is unset, which is the
                        // case after onStop and after playTrack clears it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Post a delayed callback
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only process change from user
                        if(!fromUser) return;
                        // Progress set by the poller or by broadcasts arrives with fromUser false
                        // and is skipped above, so only drags seek.
                        if(audioService == null) return;
                        // Dragging while another playlist plays moves only the time text, not the
                        // playback.
                        if(isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts a full expansion by the playlist manager from the resource arrays named in the
     * extras. The expander's settings (cache key, stored modes, owner class) are built into a
     * playlist handed to the manager through its static setter before the service is started. The
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio199673/playlist_673933_627090_199673";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist.PlaylistExpander playlistExpander = expander;
        Audio199673_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199673_track_files);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199673_track_titles);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199673_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199673_track_types);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", FILENAME);
        // Makes the manager save after expanding, which is why the PLAYLIST_EXPANDED branch sends
        // no save.
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    private Playlist currentPlaylist;

    /**
     * Reads the stored repeat mode, OFF when none was saved; a stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks below apply
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the dialog contents, lookup state, spinner and refresh flags and the title under the
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        if(pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollview = null;
        // The scroll position is read from the live view only while the metadata dialog is
        // showing; otherwise no position is written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            scrollview = trackInfoView.findViewById(R.id.scrollview);
        }
        if(scrollview != null) {
            trackInfoScrollY = scrollview.getScrollY();
            savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Stores the first fully visible row (-1, meaning none, becomes 0) plus the playlist's player
     * state and current index in the activity's own preferences. Called on every pause and before
     * a refresh.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if(currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                currentPlaylist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar when showShareOption is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set; its reference is kept for the
     * spinner, and a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                showProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item in each submenu that matches the stored mode, so the menu agrees with
     * the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if(modeMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int findItem = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = modeMenu.findItem(findItem);
                if(modeItem != null) modeItem.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if(modeMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int findItem;
                switch(mode) {
                    case OFF:
                        findItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        findItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        findItem = R.id.repeat_mode_all;
                        break;
                    default:
                        findItem = R.id.repeat_mode_off;
                        break;
                }
                modeItem = modeMenu.findItem(findItem);
                if(modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Undoes onStart: unbinds the cache service, saves the playlist if it is managed and the
     * manager is idle, cancels the cache task, unbinds the audio service, unregisters the three
     * receivers and drops cached views. Each step is guarded by its flag or null check so it runs
     * once even if onStart skipped it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(playlistExpandable) {
            if(!Audio199673_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if(cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends progressRunnable at its next tick; the views are looked up
        // again when next needed.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * Stops blinking for good and cancels any running lookup.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so updateListAdapter can scroll back to it
        // next time.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from stopped, a managed playlist is refreshed: EXPANDED status re-runs the
     * expansion, SAVED reloads the file with a 24-hour limit of 86,400,000 ms, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio199673_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                long maxAge = 3600 * 24 * 1000; // Limit to 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds both services and registers the receivers; onStop reverses each step. Each is guarded
     * so a repeated onStart does not bind or register twice. The audio service is bound with a
     * START intent and BIND_AUTO_CREATE, so binding also creates it when needed; until it
     * connects, the final updateSeekBar call just disables the bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // region Init playerType
        playerType = PodcastPreferences.getPlayerType(this);
        // endregion

        // region Bind to the audio service
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev627090.app673933.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // endregion

        // region Receiver for audio service
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev627090.app673933.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app673933.broadcast.ERROR");

            // A broadcast with no categories still matches a filter that lists CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // endregion

        // region Receiver for setting ringtones
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev627090.app673933.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // endregion

        // region Receiver for loading playlists
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // endregion

        updateSeekBar();
    }

    /**
     * Hands currentPlaylist to the manager through its static setter and then starts SAVE with the
     * shared file name; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app673933.Audio199673.PlaylistManager.action.SAVE", null,
                Audio199673.this, Audio199673_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app673933.PlaylistManager.extra.FILENAME", FILENAME);
        Audio199673_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Handles the toolbar and overflow actions. Refresh stores the list position and re-expands
     * the playlist. Repeat choices need a playlist; shuffle choices apply even without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio199673.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio199673.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                // Share prefers the service's current track, even one from another playlist, with
                // its uri appended when shareable; otherwise it describes this playlist's current
                // track, and an empty result becomes a listening_to message with the app name.
                if(audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(subject.length() > 0) subject += " ";
                        subject += currentItem.uri;
                    }
                }
                else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    subject = describeTrack(currentItem);
                }
                if(subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Return from the write-settings screen: with access granted and a request still pending,
     * continue to the storage-permission step; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (this.pendingRequestCode != -1 &&
                        this.pendingTrackIndex != -1) {
                    requestStorageAndSet(this.pendingRequestCode,
                            this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context menu group id set by requestStorageAndSet, so 1, 2 and 3 map
     * to ringtone, notification and alarm, and the track comes from pendingTrackIndex. An empty
     * grant array counts as denied. The pending fields are cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch(requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if(granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION: {
                if(granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM: {
                if(granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the text colour always reaches
     * applyToolbarTheme, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Selects the track locally, then, if the adapter has an item at that position and the service
     * reference exists, hands the playlist to the service and starts PLAY for that index.
     * titleView is cleared so the next updateSeekBar pulls the new title. When the binding was
     * lost, the same play intent is used to bind again and onServiceConnected refreshes the views;
     * otherwise they are refreshed now.
     */
    private void playTrack(int pos)
    {
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio199673.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev627090.app673933.extra.TRACK_INDEX", pos);
            startService(playIntent);
            titleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Last step of a ringtone request. It requires mounted external storage, a valid track index,
     * a non-live track, and a phone radio for ringtones; any failure is reported by toast. Success
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type,
     * whose outcome comes back to SetRingtoneReceiver.
     */
    private void setAsSound(int pos, int type)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(pos) ?
                        currentPlaylist.getItem(pos) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio199673.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        i.putExtra("com.mivorio.dev627090.app673933.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                }
                else {
                    Toast.makeText(Audio199673.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio199673.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(Audio199673.this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null or empty messages; reuses one Toast so a quick second message replaces the
     * first.
     */
    private void showToast(String message)
    {
        if(message == null || message.length() == 0) return;
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}
