/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {

    final Audio199677 owner;

    AudioInfoErrorTask(final Audio199677 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
