/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199666$19 implements Runnable
{
    final Audio199666 outer;
    
    Audio199666$19(Audio199666 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is dismissed even on failure.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
