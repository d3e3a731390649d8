/*
 * Fills the owner's track-info fields from one AudioItem, using only its title and description and
 * setting artist, album, year and shoutcast to empty strings, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199693_ShowInfoRunnable implements Runnable
{
	final Audio199693 owner;
	final AudioItem item;

	Audio199693_ShowInfoRunnable(Audio199693 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{

		owner.removeDialog(3);
		Audio199693.access$5000(owner);
		Audio199693.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio199693.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
