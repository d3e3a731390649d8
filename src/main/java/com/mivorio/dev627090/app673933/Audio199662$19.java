/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched, using the
 * Audio199662 instance as the context.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199662$19 implements Runnable
{

    Audio199662$19(Audio199662 mediaplayer)
    {
        audio = mediaplayer;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio199662 audio;
}
