/*
 * When track info arrives for an item, closes dialog 3, fills the owning activity's track-info
 * fields from the item and the result, refreshes the list and opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio199673 owner;
	final AudioItem item;

	TrackInfoCallback(Audio199673 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio199673.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank instead of null, while title and
		// description still come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio199673.describeTrack(owner);
		
		owner.showingTrackInfo = true;
		Audio199673.refreshList(owner);
		owner.showDialog(2);
	}
}
