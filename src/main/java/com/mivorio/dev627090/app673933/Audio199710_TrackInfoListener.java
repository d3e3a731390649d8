/*
 * Receives a track lookup result and fills the activity's track-info fields from it and from the
 * stored item, then opens dialog 2 to show them.
 */
package com.mivorio.dev627090.app673933;

final class Audio199710_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio199710 activity;

	Audio199710_TrackInfoListener(final Audio199710 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first, so it is no longer up when dialog 2 opens at the end.
		this.activity.removeDialog(3);

		this.activity.clearLastStationLoaded();

		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year instead of
		// values left over from an earlier track.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		// The title and description always come from the item, not the result, and the Shoutcast
		// field is always cleared here.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.getIntentUri();
		this.activity.showingTrackInfo = true;
		this.activity.clearLastStationLoadedOnDisplayingTrackInfo();

		// Dialog 2 opens only after every field above is set and showingTrackInfo is true.
		this.activity.showDialog(2);
	}
}
