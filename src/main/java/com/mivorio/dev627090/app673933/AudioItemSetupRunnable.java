/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast fields blanked. It first dismisses dialog 3 and clears the owner's info task
 * and pending item.
 */
package com.mivorio.dev627090.app673933;

final class AudioItemSetupRunnable implements Runnable {
	final Audio199649 owner;
	final AudioItem item;

	AudioItemSetupRunnable(Audio199649 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.infoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the scroll position so the dialog opens at the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
