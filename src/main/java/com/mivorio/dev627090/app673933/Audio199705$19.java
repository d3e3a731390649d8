/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199705$19 implements Runnable {

	final Audio199705 audio;

	Audio199705$19(Audio199705 audio) {
		this.audio = audio;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
