/*
 * Shows the track-info dialog with only the item's title and description, after closing dialog 3
 * and blanking the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev627090.app673933;

final class Audio199694$18 implements Runnable
{
	private final Audio199694 owner;
	private final AudioItem item   ;

	Audio199694$18(Audio199694 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, and the views are refreshed
		// afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
