/*
 * Runnable holding an Audio199647, which serves as the Context for the toast and as the owner of
 * dialog 3.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199647_ToastRunnable implements Runnable {
    final Audio199647 audio;

    Audio199647_ToastRunnable(Audio199647 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and shows a long toast; track fields stay untouched.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
