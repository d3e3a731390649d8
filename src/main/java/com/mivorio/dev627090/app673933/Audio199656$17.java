/*
 * Fills the activity's track-info fields for one item from a lookup, clears the previous dialog
 * and timer, and then shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199656$17 implements TrackInfoListener {
	final Audio199656 activity;
	final AudioItem item;
	Audio199656$17(Audio199656 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideTrackInfo();
		activity.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year are set to empty, so values from an earlier
		// item don't show.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillSiteDetails();
		activity.showingTrackInfo = true;
		activity.resetHideTrackInfoTimer();
		activity.showDialog(2);
	}
}
