/*
 * Runnable that removes dialog 3 and shows a long toast telling the user that track info could not
 * be obtained.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199679$19 implements Runnable
{
	final Audio199679 outer;
	
	Audio199679$19(Audio199679 audio)
	{
		outer = audio;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
