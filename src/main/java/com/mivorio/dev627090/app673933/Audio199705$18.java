/*
 * Shows track info with only the item's own data. It removes dialog 3, fills the title and
 * description, blanks artist, album, year and shoutcast, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199705$18 implements Runnable {
    final Audio199705 audio;
    final AudioItem item;

    Audio199705$18(Audio199705 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
	public final void run() {
    	audio.removeDialog(3);
        Audio199705.access$5000(audio);
        // Called before the fields are set, which is the reverse of the order used when track info
        // has loaded.
        Audio199705.access$5200(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio199705.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
