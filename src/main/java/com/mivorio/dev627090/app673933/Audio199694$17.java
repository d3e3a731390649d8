/*
 * Fills the owner's track-info fields from one item and its lookup result, then displays them.
 * onTrackInfo closes dialog 3 and resets the fields. It takes the title and description from the
 * item, and the artist, album and year from the result, leaving them blank when the result is
 * null.
 */
package com.mivorio.dev627090.app673933;

final class Audio199694$17 implements TrackInfoListener
{
	private final Audio199694 owner;
	private final AudioItem item   ;

	Audio199694$17(Audio199694 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Views are refreshed after every field is set and before dialog 2 is prepared and shown.
		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();

		owner.showDialog(2);
	}
}
