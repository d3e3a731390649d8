/*
 * Callback that fills the activity's track-info fields from a fetched TrackInfo, clears the
 * running task and pending item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(Audio199671 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.title;
			// A null result leaves artist, album and year empty, so the dialog still opens with
			// only the title and description.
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
      activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingTrackItem = null;
			activity.showDialog(2);
	}

  final Audio199671 activity;
  final AudioItem item;
}
