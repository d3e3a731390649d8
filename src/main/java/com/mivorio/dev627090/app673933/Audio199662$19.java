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
        // Duration 1 is Toast.LENGTH_LONG.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio199662 audio;
}
