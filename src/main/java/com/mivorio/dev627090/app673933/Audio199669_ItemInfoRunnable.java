/*
 * A Runnable that, when run, shows track details for one item built from that item alone. It takes
 * the title and description from the item, blanks artist, album, year and shoutcast text, resets
 * the scroll offset, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199669_ItemInfoRunnable
		implements Runnable
{
	final Audio199669 audio;
	final AudioItem item;

	Audio199669_ItemInfoRunnable( Audio199669 audio_, AudioItem item_ )
	{
		this.audio = audio_;
		this.item = item_;
	}
	
	@Override
	public final void run()
	{
		// Same field setup as the null-info path of Audio199669_TrackInfoListener, except the pending item is cleared before
		// the fields are filled.
		this.audio.removeDialog( 3 );
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog( 2 );
	}
}
