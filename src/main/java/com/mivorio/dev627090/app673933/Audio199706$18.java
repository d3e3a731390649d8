/*
 * Removes dialog 3 and shows dialog 2 with only the captured item's title and description,
 * blanking the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev627090.app673933;

final class Audio199706$18 implements Runnable {
    final Audio199706              owner;
    final AudioItem 				item;

	Audio199706$18(Audio199706 listener, AudioItem audioItem) {
		owner = listener; 
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, whereas Audio199706$17
		// calls it after updateTrackInfoViews.
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title; 
		owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description; 
	    owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
