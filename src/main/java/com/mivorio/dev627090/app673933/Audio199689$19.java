/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199689$19 implements Runnable {
	final Audio199689 owner;
	
	Audio199689$19(Audio199689 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
