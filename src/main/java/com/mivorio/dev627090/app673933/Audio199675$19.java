/*
 * Runnable that removes dialog 3 on the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199675$19 implements Runnable {
    final Audio199675 activity;
    
    Audio199675$19(final Audio199675 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
