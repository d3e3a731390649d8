/*
 * Track info callback for one audio item: it closes dialog 3, stops the pending request, fills the
 * owner's track fields and then shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199689$17 implements TrackInfoListener {
	final Audio199689 owner;
	final AudioItem item;
	
	Audio199689$17(Audio199689 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";					
		}			
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.isShoutcastTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
