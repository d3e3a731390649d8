/*
 * Runnable that holds an Audio199652 and uses it both to remove dialog 3 and as the Context the
 * long toast is shown in.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio199652_ToastRunnable implements Runnable {
    final Audio199652 outer;

    Audio199652_ToastRunnable(Audio199652 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
