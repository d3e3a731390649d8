package com.mivorio.dev627090.app673933;

final class Audio199662$17 implements TrackInfoListener {

	Audio199662$17(Audio199662 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Every track field is assigned before showDialog(2), so all of them hold this item's
		// values or empty strings when it opens.
		audio.removeDialog(3);
		Audio199662.access$5000(audio);
		audio.trackInfoTitle = item.title;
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
		Audio199662.access$4800(audio);					
		audio.showingTrackInfo = true;
		Audio199662.access$5200(audio);					
		audio.showDialog(2);
	}
	final Audio199662 audio;
	final AudioItem item;
}
