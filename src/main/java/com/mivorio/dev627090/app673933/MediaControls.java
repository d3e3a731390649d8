/*
 * Wraps one MediaPlayer and gates start, pause and seek on the prepared flag, which code outside
 * this class must set to true; release clears it. Every command goes through canPerform, so calls
 * made before preparation or after release are dropped silently. The position and duration getters
 * go straight to the player.
 */
package com.mivorio.dev627090.app673933;

import android.media.MediaPlayer;

/**
 * The player of one track: a MediaPlayer and whether it is prepared, which decides the commands
 * it can take.
 */
class MediaControls {

    enum Command {
        START,
        PAUSE,
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    boolean prepared;

    MediaControls(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * A prepared player can start and pause; it can seek only in a track of known length, which
     * a live stream has not.
     */
    boolean canPerform(Command command) {
        if (!prepared) {
            return false;
        }
        // Example: a prepared player whose getDuration gives 0 or less accepts START and PAUSE but
        // refuses SEEK_TO.
        return command != Command.SEEK_TO || mediaPlayer.getDuration() > 0;
    }

    void start() {
        if (canPerform(Command.START)) {
            mediaPlayer.start();
        }
    }

    void pause() {
        // isPlaying is checked too, so pausing a prepared player that is not playing does nothing.
        if (canPerform(Command.PAUSE) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void seekTo(int position) {
        if (canPerform(Command.SEEK_TO)) {
            mediaPlayer.seekTo(position);
        }
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        mediaPlayer.release();
        // Cleared after release so that later start, pause and seekTo calls are refused.
        prepared = false;
    }
}
