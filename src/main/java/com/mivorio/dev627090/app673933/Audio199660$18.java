/*
 * Shows the track-info dialog for one item using only its title and description, with the artist,
 * album, year and Shoutcast fields emptied. It first removes dialog 3, resets the views and stops
 * the info timer, then shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199660$18 implements Runnable {
	final Audio199660 owner;
	final AudioItem item;

	Audio199660$18(Audio199660 audio199658, AudioItem audioItem) {
		this.owner = audio199658;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoViews();

		owner.stopTrackInfoTimer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
