/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199681$19 implements Runnable {
    final Audio199681 activity;

    Audio199681$19(Audio199681 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
