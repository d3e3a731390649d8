/*
 * Runnable that shows dialog 2 for one item with only its title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev627090.app673933;

final class Audio199689$18 implements Runnable {
	final Audio199689 owner;
	final AudioItem item;

	Audio199689$18(Audio199689 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		// Here the dialog is reset before the fields are filled, while the track info listener
		// resets it afterwards.
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";					
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.isShoutcastTrackInfo = true;
		owner.showDialog(2);
	}
}
