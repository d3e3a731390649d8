/*
 * Called when track info has loaded. It removes dialog 3, fills the audio's track-info fields
 * (title and description from the item, artist, album and year from the result), sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199705$17 implements TrackInfoListener {
    final Audio199705 audio;
    final AudioItem item;

    Audio199705$17(Audio199705 audio, AudioItem item) {
    	this.audio = audio;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    	audio.removeDialog(3);
        Audio199705.access$5000(audio);
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog never gets
        // null values.
        if (trackInfo != null) {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio199705.access$4800(audio);
        audio.showingTrackInfo = true;
        Audio199705.access$5200(audio);
        audio.showDialog(2);
    }
}
