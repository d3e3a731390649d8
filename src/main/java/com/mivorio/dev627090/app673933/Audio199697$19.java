/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199697$19 implements Runnable {
    final Audio199697 audio;
    Audio199697$19(final Audio199697 audio) {
        this.audio = audio;
    }
    
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
