/*
 * Track info callback for one AudioItem of an Audio199658. When the lookup ends it removes dialog
 * 3, clears trackInfoTask and pendingTrack, and fills the display fields before dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199658_TrackInfoListener implements TrackInfoListener {
	
	final Audio199658 outer;
	final AudioItem item;
	
	Audio199658_TrackInfoListener(Audio199658 audio,
		AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	} 

	/**
	 * Fills every track info field before dialog 2 is shown. A null info leaves artist, album and
	 * year blank rather than null, and the Shoutcast field is always cleared.
	 */
	@Override
	public void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// pendingTrack is reset only after every field and showingTrackInfo are set, just before
		// dialog 2 opens.
		outer.pendingTrack = null;
		outer.showDialog(2);
		
	}

}
