/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199655$19
    implements Runnable
{

    final Audio199655 audio;

    Audio199655$19(Audio199655 audio_199655)
    {
        audio = audio_199655;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
