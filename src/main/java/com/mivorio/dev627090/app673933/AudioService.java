/*
 * Plays one track at a time, either from a playlist or a single URL, with a fresh MediaPlayer
 * wrapped in MediaControls for each track. Commands arrive as intents in onStartCommand or as
 * direct calls from bound screens. Every new track goes through prepareItem, whose prepared
 * callback leads to setState(Playing); setState is where the player is actually started or paused
 * and where the state is broadcast. The playbackState field is shared by the focus listener, the
 * position ticker, the notification and the pause/resume checks. cacheReceiver fills
 * downloadedFiles so that prepareItem can prefer a local copy; track completion advances the
 * playlist, and errors stop playback.
 */
package com.mivorio.dev627090.app673933;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it, hand it their playlist and
 * drive it with intents; it reports its state, the now playing text, the position, track changes
 * and errors by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing is set just before prepareAsync; a pause during Preparing is recorded as Paused,
     * and onPrepared then leaves the track unstarted.
     */
    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * A cached view of the focus held, so that setState asks the system for focus only when it is
     * not already FOCUSED.
     */
    enum AudioFocus {
        NO_FOCUS,
        FOCUSED,
        DUCKED
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev627090.app673933.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev627090.app673933.extra.SEEK_POSITION";
    static final String EXTRA_URL = "com.mivorio.dev627090.app673933.extra.URL";
    static final String EXTRA_TITLE = "com.mivorio.dev627090.app673933.extra.TITLE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev627090.app673933.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev627090.app673933.extra.TO_PATH";
    /**
     * Command actions are this prefix plus a name, for example ACTION + "PLAY".
     */
    private static final String ACTION = "com.mivorio.dev627090.app673933.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev627090.app673933.broadcast.";
    /**
     * Prefix of the cache broadcasts that cacheReceiver listens to.
     */
    private static final String CACHE_BROADCAST = "com.mivorio.dev627090.app673933.AudioCache.broadcast.";
    private static final String CHANNEL_ID = "playback";

    /**
     * Asks the system for audio focus and pauses playback while another app holds it.
     */
    class FocusController implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Reports only whether focus was granted and leaves focusState unchanged; updateFocusState
         * records the result. It returns false when there is no AudioManager.
         */
        boolean requestFocus(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            return audioManager != null && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Resetting focusState makes the next start of playback request focus again.
         */
        void abandonFocus() {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
            focusState = AudioFocus.NO_FOCUS;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every loss of focus has a negative code and pauses playback. Regaining focus only
            // marks it as held and does not resume.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocus.FOCUSED;
            } else if (focusChange < 0) {
                focusState = AudioFocus.NO_FOCUS;
                if (playbackState == PlaybackState.Playing) {
                    // The pause is not by the user, so the focus listener stays registered and can
                    // still receive the gain.
                    pause(false);
                }
            }
        }
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when no track is loaded. Each prepareItem replaces it, and player callbacks compare
     * against it to ignore players that have been replaced.
     */
    MediaControls player;
    FocusController focusController;
    AudioFocus focusState = AudioFocus.NO_FOCUS;
    /**
     * Where the next prepared track starts, in milliseconds.
     */
    int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Read only by setPlaylist.
     */
    private boolean autoPlay;
    /**
     * The track's title, or its uri when the title is empty; it is used in every notification text
     * and in error messages.
     */
    private String nowPlayingText = "";
    /**
     * Changing this does not post anything; notifyUpdate shows it.
     */
    private String notificationText = "";
    /**
     * Downloaded copies of remote tracks, by the track's uri, as the cache reports them.
     */
    private final Map<String, String> downloadedFiles = new HashMap<>();
    private final Handler handler = new Handler();
    /**
     * Broadcasts the position once a second, and only while Playing; in any other state it does
     * not re-post itself, so the chain ends. setState removes it before posting it, so there is
     * never more than one chain.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                onPositionChanged(nowPlayingText, getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * A broadcast without a uri is ignored. DELETED forgets the copy, and the other actions record
     * its path. With AUTOPLAY set and the uri in the playlist, the receiver jumps to that track
     * and prepares it, replacing whatever is playing.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri == null) {
                return;
            }
            if ((CACHE_BROADCAST + "DELETED").equals(intent.getAction())) {
                downloadedFiles.remove(uri);
                return;
            }
            // A missing TO_PATH stores null, which prepareItem treats the same as having no
            // download.
            downloadedFiles.put(uri, intent.getStringExtra(EXTRA_TO_PATH));
            int index = playlist != null ? playlist.indexOfUri(uri) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev627090.app673933.extra.AUTOPLAY", false) && index != -1) {
                playlist.setCurrentIndex(index);
                prepareItem(playlist.getItem(index));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusController = new FocusController();
        // Listens for the three cache actions; the default category matches broadcasts that add
        // it.
        IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(CACHE_BROADCAST + "DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 the exported flag can be given; not exported keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        // Releases any player, gives up focus and cancels the notification.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to dispatch.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // Unknown actions are ignored. START_NOT_STICKY means the service is not recreated with a
        // null intent after being killed.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        } else if ((ACTION + "SEEK").equals(action)) {
            seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
        } else if ((ACTION + "URL").equals(action)) {
            loadUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Plays the playlist's track at the intent's index, or its current track; without a playlist,
     * the track last loaded. A paused track is resumed, and a track that is already playing goes
     * on.
     */
    void play(Intent intent) {
        // Example: with three tracks and an index extra of 5, the index is invalid, so a current
        // index of 1 is used; with no valid current index, 0 is used. The chosen index becomes the
        // current one.
        AudioItem item = currentItem;
        if (playlist != null && playlist.size() > 0) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
            item = playlist.getItem(index);
            playlist.setCurrentIndex(index);
        }
        if (item == null) {
            return;
        }
        // When the same item already has a prepared player, Paused resumes and Playing returns.
        // Any other state, or a player that is still loading, leads to a fresh prepareItem that
        // restarts the load.
        if (AudioItem.areSame(item, currentItem) && hasTrack()) {
            if (playbackState == PlaybackState.Paused) {
                setState(PlaybackState.Playing);
                notifyUpdate();
            }
            if (playbackState == PlaybackState.Playing) {
                return;
            }
        }
        prepareItem(item);
    }

    /**
     * @param byUser true when the listener asked for the pause: audio focus is given up too.
     */
    void pause(boolean byUser) {
        // Pausing while Preparing makes onPrepared leave the track paused. In the Stopped state
        // nothing happens.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
            setNotificationText(getString(R.string.audio_notification_paused, nowPlayingText));
            notifyUpdate();
            // Focus loss calls this with false, so the focus request stays in place.
            if (byUser && focusController != null) {
                focusController.abandonFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Goes to the next track of the playlist, or stops at its end.
     */
    void skip() {
        // When there is no playlist, or advance reports no next track, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepareItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Goes back to the start of the track, or to the previous track when the track has only just
     * started.
     */
    void rewind() {
        // getPosition is -1 when no track is loaded, so that case tries the previous track.
        // Example: at 2500 ms with a previous track, that track is prepared; at 4000 ms playback
        // seeks to 0. Short-circuiting means previous() is called only when the position is at
        // most 3000.
        if (getPosition() > 3000 || playlist == null || !playlist.previous()) {
            seekTo(0);
        } else {
            prepareItem(playlist.getCurrentItem());
        }
    }

    void stop() {
        // Order of teardown: stop the ticker, release the player and report position 0, give up
        // focus, then broadcast Stopped and remove the notification.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
            onPlayerReset();
        }
        if (focusController != null) {
            focusController.abandonFocus();
        }
        setState(PlaybackState.Stopped);
        notifyUpdate();
    }

    /**
     * Plays the intent's URL on its own, outside the playlist.
     */
    void loadUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null && url.length() > 0) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title falls back to the URL. The item is not added to the playlist, so a later
            // play() with a playlist goes back to the playlist's track.
            prepareItem(new AudioItem(title != null ? title : url, url, "", AudioItem.TrackType.STREAM));
        }
    }

    /**
     * Loads the item into a new player; it starts playing when it is prepared.
     */
    void prepareItem(AudioItem item) {
        // The old player is released before currentItem changes, so onPlayerReset reports position
        // 0 under the old now playing text.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
            onPlayerReset();
        }
        currentItem = item;
        // A null item leaves the player released and the notification as it was.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        onTitleChanged(nowPlayingText);
        sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.indexOf(item) : -1));
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = new MediaControls(mediaPlayer);
        // Captured so that every callback can check player == preparing; callbacks from a player
        // that has been released or replaced do nothing.
        final MediaControls preparing = player;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (player == preparing) {
                    onBufferingEnded();
                    // This must be set before onPrepared runs, because setState starts only
                    // prepared players.
                    preparing.prepared = true;
                    if (startPosition > 0) {
                        preparing.seekTo(startPosition);
                    }
                    // Reset whether or not a seek happened, so the offset applies to one track
                    // only.
                    startPosition = 0;
                    AudioService.this.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == preparing) {
                    onPlaybackFinished();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (player == preparing) {
                    reportError(getString(R.string.audio_error_playing, nowPlayingText));
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance the playlist.
                return true;
            }
        });
        try {
            // The source is chosen in this order: an asset (under the playlist folder when that is
            // not empty, for example "music" + "a.mp3" gives "music/a.mp3"), then a downloaded
            // copy that still exists on disk, then the uri itself.
            String downloaded = downloadedFiles.get(item.uri);
            if (item.isAsset()) {
                String path = playlist != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (downloaded != null && new File(downloaded).exists()) {
                mediaPlayer.setDataSource(downloaded);
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so a pause that arrives while loading is
            // recorded.
            setState(PlaybackState.Preparing);
            onBufferingStarted();
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // reportError stops playback, which releases the new player as well.
            reportError(getString(R.string.audio_error_playing, nowPlayingText));
        }
    }

    /**
     * Stopping first means listeners receive STATE_CHANGED Stopped before ERROR.
     */
    private void reportError(String message) {
        stop();
        sendBroadcast(broadcast("ERROR").putExtra("com.mivorio.dev627090.app673933.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // When paused during loading, the track stays paused. Paused was already broadcast when
        // the pause happened, so only the stored text changes.
        if (playbackState == PlaybackState.Paused) {
            setNotificationText(getString(R.string.audio_notification_paused, nowPlayingText));
            return;
        }
        setState(PlaybackState.Playing);
        setNotificationText(nowPlayingText);
        notifyUpdate();
    }

    /**
     * Sets the playback state, starts or pauses the player to match it, and broadcasts it.
     */
    void setState(PlaybackState state) {
        // The state is stored and broadcast even when no prepared player exists; starting and
        // pausing happen only for a prepared player. Focus is requested before start, and start
        // proceeds even if focus is denied.
        playbackState = state;
        if (player != null && player.prepared) {
            if (state == PlaybackState.Playing) {
                updateFocusState();
                player.start();
                handler.removeCallbacks(positionTicker);
                // Restarts the position ticker from now, with a single chain.
                handler.post(positionTicker);
            } else if (state == PlaybackState.Paused) {
                player.pause();
            }
        }
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("com.mivorio.dev627090.app673933.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev627090.app673933.extra.PLAYER_TYPE", getServiceType());
        intent.putExtra("com.mivorio.dev627090.app673933.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    void updateFocusState() {
        if (focusState == AudioFocus.FOCUSED || focusController == null) {
            return;
        }
        if (focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocus.FOCUSED;
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text while a track is loaded, and removes the notification when
     * playback stops.
     */
    void notifyUpdate() {
        // Stopped removes the notification. Otherwise it shows notificationText, and it is ongoing
        // only while Playing, so a paused notification can be dismissed.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (playbackState == PlaybackState.Stopped) {
            manager.cancel(getNotificationId());
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_play_arrow_black_24dp).setContentTitle(getString(R.string.app_name)).setContentText(notificationText).setOngoing(playbackState == PlaybackState.Playing);
        // Tapping the notification opens the playlist owner's activity, when one is set.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(getNotificationId(), builder.build());
    }

    private Intent broadcast(String name) {
        // Limited to this app's package, so only its own receivers get the broadcast.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    /**
     * Called when the player of a track is released.
     */
    protected void onPlayerReset() {
        // Reports position 0 under whatever now playing text is current at that moment.
        onPositionChanged(nowPlayingText, 0);
    }

    /**
     * Called when a track has played to its end: the playlist goes on to its next track.
     */
    protected void onPlaybackFinished() {
        // Same as skip(), except that the playlist is told the track completed rather than that a
        // skip was asked for.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepareItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    protected void onTitleChanged(String title) {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.mivorio.dev627090.app673933.extra.NOW_PLAYING_TEXT", title));
    }

    protected void onPositionChanged(String title, long position) {
        // The title argument is not sent; only the position is, narrowed to int.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, (int) position));
    }

    protected void onBufferingStarted() {
        setNotificationText(getString(R.string.audio_notification_buffering, nowPlayingText));
    }

    protected void onBufferingEnded() {
        setNotificationText(nowPlayingText);
    }

    /**
     * The same id is used for every update, so each notify replaces the last one and cancel
     * removes it.
     */
    int getNotificationId() {
        return 1;
    }

    /**
     * @return the PLAYER_TYPE that the service's broadcasts carry.
     */
    int getServiceType() {
        return 0;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; with auto-play on, its current track starts at once.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.size() > 0) {
            // The empty intent has no index extra, so play() uses the current index or 0.
            play(new Intent());
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * @return true when a track is loaded and ready to play.
     */
    boolean hasTrack() {
        return player != null && player.prepared;
    }

    /**
     * @return the position in the track in milliseconds, or -1 when no track is loaded.
     */
    int getPosition() {
        // MediaControls is asked only once the player is prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length of the track in milliseconds, or -1 when no track is loaded.
     */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Broadcasts the requested position, not one read back from the player.
        if (player != null && player.canPerform(MediaControls.Command.SEEK_TO)) {
            player.seekTo(position);
            onPositionChanged(nowPlayingText, position);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and shuffle is SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
