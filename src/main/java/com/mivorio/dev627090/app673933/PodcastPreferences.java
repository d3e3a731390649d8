/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * none is stored.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The listener's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlayerType.
        return PlayerType.valueOf(preferences.getString("player_type", PlayerType.STREAM.name()));
    }
}
