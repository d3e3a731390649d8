package com.mivorio.dev627090.app673933;

final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(Audio199671 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// This dialog opens even when trackInfo is null. Title and description always come
			// from the item, and shoutcast is always cleared.
			activity.removeDialog(3);
			activity.dismissTrackInfoProgress();
			activity.trackInfoTitle = item.c;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.c;
				activity.trackInfoAlbum = trackInfo.d;
				activity.trackInfoYear = trackInfo.e;
			} else {
        // With no track info, artist, album and year are blanked so values from a previous track
        // are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
			}
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.d;
      activity.prepareTrackInfoDisplay();
			activity.showingTrackInfo = true;
			activity.refreshTrackInfoView();
			activity.showDialog(2);
	}

  final Audio199671 activity;
  final AudioItem item;
}
