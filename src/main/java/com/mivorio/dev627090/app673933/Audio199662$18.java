/*
 * Shows track info for the captured item without lookup data: it clears the pending task, takes
 * the title and description from the item, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199662$18 implements Runnable {

	Audio199662$18(Audio199662 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll position goes back to the top for each item shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	final Audio199662 audio;
	final AudioItem item;
}
