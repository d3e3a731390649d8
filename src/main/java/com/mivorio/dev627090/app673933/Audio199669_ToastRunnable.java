/*
 * A Runnable bound to one audio object; running it ends a failed track-info request by dropping
 * dialog 3 and toasting R.string.unable_to_get_track_info.
 */
package com.mivorio.dev627090.app673933;

import android.widget.Toast;

final class Audio199669_ToastRunnable
		implements Runnable
{
	final Audio199669 audio;

	Audio199669_ToastRunnable( Audio199669 audio_ )
	{
		this.audio = audio_;
	}
	
	@Override
	public final void run()
	{
		// The failure path removes dialog 3 and shows only a long toast.
		this.audio.removeDialog( 3 );
		Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
