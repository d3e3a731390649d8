/*
 * Handles the result of a track-info lookup for the captured item: it closes dialog 3, clears the
 * pending task, fills the Audio199662 track-info fields and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199662$17 implements TrackInfoListener {

	Audio199662$17(Audio199662 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// When the result is null, artist, album and year become empty strings rather than null.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;					
		audio.showingTrackInfo = true;
		audio.gettingTrackInfoItem = null;					
		audio.showDialog(2);
	}
	final Audio199662 audio;
	final AudioItem item;
}
