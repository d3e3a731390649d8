/*
 * Once track info arrives, this callback dismisses dialog 3 and clears the owner's info task and
 * pending item. It then fills the owner's track-info fields from the item and the info and shows
 * dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class AudioInfoReadyCallback implements TrackInfoListener {
	final Audio199649 owner;
	final AudioItem item;

	AudioInfoReadyCallback(Audio199649 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);

		owner.infoTask = null;

		owner.trackInfoTitle = item.title;
		// When info is null, artist, album and year become empty strings instead of null.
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
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
