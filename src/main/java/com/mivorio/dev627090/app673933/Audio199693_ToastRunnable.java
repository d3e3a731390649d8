/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199693_ToastRunnable implements Runnable
{
	final Audio199693 owner;

	Audio199693_ToastRunnable(Audio199693 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
