/*
 * An AudioService subclass that turns incoming intent actions into playback operations and
 * supplies the action strings, notification id and service type its base class asks for. Intents
 * reach onStartCommand, are matched against fixed action strings and dispatched to inherited play,
 * pause, skip, stop, rewind and URL-loading methods. The action getters return the same strings,
 * so controls built from them route back into onStartCommand. When the player reports it is
 * prepared, the state becomes Playing and the notification text and listeners are updated. Calling
 * play while already playing restarts from the beginning if the player can seek.
 */
package com.mivorio.dev627090.app673933;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder wrapping this instance, so they can call the service
        // directly instead of sending intents.
        return new ServiceBinder<>(SoundboardService.this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Update state and notify of changes
        setState(PlaybackState.Playing);
        // Produces text such as the current title followed by the localized playing label in
        // parentheses.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyUpdate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; there is nothing to
        // dispatch, so it just returns.
        if(intent == null){
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // These strings must match the values returned by getPlayAction(), getPauseAction() and the
        // other action methods. Unknown or missing actions fall through and are ignored.
        if("com.mivorio.dev627090.app673933.soundboard.action.PLAY".equals(action)){
            play(intent);
        }
        else if("com.mivorio.dev627090.app673933.soundboard.action.PAUSE".equals(action)){
            pause(true);
        }
        else if ("com.mivorio.dev627090.app673933.soundboard.action.SKIP".equals(action)) {
            skip();
        }
        else if ("com.mivorio.dev627090.app673933.soundboard.action.STOP".equals(action)) {
            stop();
        }
        else if ("com.mivorio.dev627090.app673933.soundboard.action.REWIND".equals(action)) {
            rewind();
        }
        else if ("com.mivorio.dev627090.app673933.soundboard.action.URL".equals(action)) {
            loadUrl(intent);
        }
        else if ("com.mivorio.dev627090.app673933.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        }
        else if ("com.mivorio.dev627090.app673933.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // Only a repeat play while already Playing triggers the seek to 0, so the same sound
        // restarts rather than continuing; a paused or stopped state goes straight to the base
        // play.
        if (playbackState == PlaybackState.Playing) {
            // Check if the player is able to seek
            if(player != null && player.canPerform(MediaControls.Command.SEEK_TO))
            {
                // Play from start
                player.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    final void updateFocusState() {
        // Focus is requested only once: an existing DUCKED state or a missing controller skips the
        // request.
        if (focusState == AudioFocus.DUCKED || focusController == null) {
            return;
        }

        if (focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
            // A successful request records DUCKED; a refused request leaves focusState unchanged,
            // so the next call tries again.
            focusState = AudioFocus.DUCKED;
        }
    }

    /**
     * These base class callbacks have no behaviour for this service.
     */
    @Override
    protected final void onPlayerReset() {

    }

    @Override
    protected final void onPlaybackFinished() {

    }

    @Override
    protected final void onTitleChanged(String title) {

    }

    @Override
    protected final void onPositionChanged(String title, long position) {

    }

    @Override
    protected final void onBufferingStarted() {

    }

    @Override
    protected final void onBufferingEnded() {

    }

    @Override
    final int getNotificationId() {
        // Id for this service's notification; a notification posted with the same id replaces the
        // earlier one.
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev627090.app673933.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev627090.app673933.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev627090.app673933.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev627090.app673933.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev627090.app673933.soundboard.action.REWIND";
    }

    @Override
    final int getServiceType() {
        return 1;
    }
}
