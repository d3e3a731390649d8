/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the owner
 * as the context.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199660$19 implements Runnable {
	final Audio199660 owner;

	Audio199660$19(Audio199660 audio199658) {
		this.owner = audio199658;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
