package com.mivorio.dev627090.app673933;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio199691$19 implements Runnable {
    final Audio199691 activity;

    Audio199691$19(Audio199691 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Only dialog 3 is closed. The track info fields and showingTrackInfo stay unchanged.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
