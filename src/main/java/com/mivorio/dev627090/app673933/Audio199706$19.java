/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199706$19 implements Runnable {
    final Audio199706              owner;

	Audio199706$19(Audio199706 listener) {
		owner = listener; 
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
