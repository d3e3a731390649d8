/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199687$19 implements Runnable {
    final Audio199687 audio;

    Audio199687$19(Audio199687 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
