/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message, leaving the
 * owner's track-info fields unchanged.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199695$19 implements Runnable {
    final Audio199695 owner;

    Audio199695$19(Audio199695 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
