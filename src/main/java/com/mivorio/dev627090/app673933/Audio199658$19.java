/*
 * Runnable that removes dialog 3 on the Audio199658 instance and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199658$19 implements Runnable {
	
	final Audio199658 outer;
	
	Audio199658$19(Audio199658 worldCupAudioService) {
		super();
		outer = worldCupAudioService;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
