/*
 * Runnable that removes dialog 3 on the Audio199658 instance, fills its track-info fields from the
 * held AudioItem's title and description, blanks artist, album, year and shoutcast, refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199658$18 implements Runnable {
	
	final Audio199658 outer;
	final AudioItem item;
	
	Audio199658$18(Audio199658 worldCupAudioService,
		AudioItem audioItem) {
		super();
		outer = worldCupAudioService;
		item = audioItem;
	} 

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoLoading();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
