/*
 * A Runnable that shows an item's track info on the activity. It removes dialog 3, clears the
 * activity's last-station records, sets the title and description from the item and blanks the
 * other track-info fields. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio199710 activity;

	ShowTrackInfoRunnable(final Audio199710 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		this.activity.clearLastStationLoaded();
		this.activity.clearLastStationLoadedOnDisplayingTrackInfo();

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.getIntentUri();
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}

}
