/*
 * Shows track info with only the item's title and description, blanking artist, album, year and
 * shoutcast fields, then opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev627090.app673933;

final class TrackInfoRunnable implements Runnable {
	
	final Audio199673 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio199673 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio199673.resetTrackInfo(owner);
		// The list is refreshed before the new fields are filled in, unlike TrackInfoCallback,
		// which refreshes after setting them.
		Audio199673.refreshList(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio199673.describeTrack(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
