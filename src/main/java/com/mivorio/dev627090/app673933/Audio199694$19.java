/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199694$19 implements Runnable
{
	private final Audio199694 owner;
	
	Audio199694$19(Audio199694 owner)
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
