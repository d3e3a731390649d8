package com.mivorio.dev627090.app673933;

final class Audio199669$18
		implements Runnable
{
	final Audio199669 audio;
	final AudioItem item;

	Audio199669$18( Audio199669 audio_, AudioItem item_ )
	{
		this.audio = audio_;
		this.item = item_;
	}
	
	@Override
	public final void run()
	{
		// Same field setup as the null-info path of Audio199669$17, except access$5200 runs before
		// the fields are filled.
		this.audio.removeDialog( 3 );
		Audio199669.access$5000( this.audio );
		Audio199669.access$5200( this.audio );
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio199669.access$4800( this.audio );
		this.audio.showingTrackInfo = true;
		this.audio.showDialog( 2 );
	}
}
