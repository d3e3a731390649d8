/*
 * Takes a track-info lookup result for one AudioItem and copies it into the owner's fields,
 * clearing the task and the pending item and resetting the scroll position to 0, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199693_TrackInfoListener implements TrackInfoListener
{
	final Audio199693 owner;
	final AudioItem item;

	Audio199693_TrackInfoListener(Audio199693 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so no values from an earlier item remain.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
    owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
