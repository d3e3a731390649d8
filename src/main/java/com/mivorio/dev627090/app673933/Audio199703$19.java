/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199703$19 implements Runnable {
    final Audio199703 activity;

    Audio199703$19(Audio199703 audio199703) {
        activity = audio199703;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
