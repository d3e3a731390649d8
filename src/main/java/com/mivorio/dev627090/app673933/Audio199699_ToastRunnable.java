/*
 * Failure case for the track-info lookups: unlike the other runnables it leaves the activity's
 * track fields and pending task untouched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199699_ToastRunnable
    implements Runnable
{

    Audio199699_ToastRunnable(Audio199699 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and a toast shown instead of dialog 2.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio199699 outer;
}
