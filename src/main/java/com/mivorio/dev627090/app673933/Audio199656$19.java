/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199656$19 implements Runnable {
	final Audio199656 activity;
	Audio199656$19(Audio199656 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
    	activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
