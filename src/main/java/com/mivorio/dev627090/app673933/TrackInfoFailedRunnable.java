/*
 * Closes dialog 3 on the owning activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio199673 owner;

	TrackInfoFailedRunnable(Audio199673 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
