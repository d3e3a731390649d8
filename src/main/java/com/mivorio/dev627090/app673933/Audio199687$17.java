/*
 * Receives track info for one item: it removes dialog 3, fills the info fields from the item and,
 * when present, the TrackInfo, blanking artist, album and genre when it is null, then marks track
 * info as showing and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199687$17 implements TrackInfoListener {
    final Audio199687 audio;
    final AudioItem item;

    Audio199687$17(Audio199687 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        Audio199687.access$5000(audio);

        audio.infoTitle = item.title;

        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }

        // The year is left blank even when track info arrives.
        audio.infoYear = "";
        audio.infoDescription = item.description;

        Audio199687.access$4800(audio);

        audio.trackInfoShowing = true;
        Audio199687.access$5200(audio);
        audio.showDialog(2);
    }
}
