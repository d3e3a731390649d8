/*
 * Shows track info for one item with no lookup: only the title and description come from the item,
 * and all other fields are empty.
 */
package com.mivorio.dev627090.app673933;

final class Audio199656$18 implements Runnable {
	final Audio199656 activity;
	final AudioItem item;
	Audio199656$18(Audio199656 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
    	activity.removeDialog(3);
		activity.hideTrackInfo();
		// The hide timer is reset before the fields are filled; in the lookup callback it is reset
		// after.
		activity.resetHideTrackInfoTimer();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillSiteDetails();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
