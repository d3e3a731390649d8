/*
 * When track info arrives, removes dialog 3, fills the owner's track-info fields and shows dialog
 * 2. The title and description come from the captured item, and the artist, album and year come
 * from trackInfo.
 */
package com.mivorio.dev627090.app673933;

final class Audio199706$17 implements TrackInfoListener {
    final Audio199706              owner;
    final AudioItem 				item;

	Audio199706$17(Audio199706 listener, AudioItem audioItem) {
		owner = listener; 
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
		    owner.trackInfoAlbum = trackInfo.album;
		    owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
