/*
 * Fills the owner's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description come from the item. Artist, album and year come from the track info, or
 * are emptied when it is null. The Shoutcast text is always emptied, and the info timer is stopped
 * before the dialog is shown.
 */
package com.mivorio.dev627090.app673933;

final class Audio199660$17 implements TrackInfoListener {
	final Audio199660 owner;
	final AudioItem item;

	Audio199660$17(final Audio199660 listener, final AudioItem item) {
		this.owner = listener;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoViews();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.stopTrackInfoTimer();
		owner.showDialog(2);
	}

}
