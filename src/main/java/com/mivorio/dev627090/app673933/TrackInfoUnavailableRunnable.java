/*
 * A Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio199710 activity;

	TrackInfoUnavailableRunnable(final Audio199710 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
