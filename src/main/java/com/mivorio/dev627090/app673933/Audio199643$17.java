/*
 * Track-info callback for one audio item: it removes dialog 3, fills the activity's info fields
 * from the item and the returned track info, then marks the info dialog as showing and shows
 * dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199643$17 implements TrackInfoListener {
    private final AudioItem item;
    final /* synthetic */ Audio199643 audio;

    Audio199643$17(Audio199643 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio199643.access$5000(audio);
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left blank.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoDescription = "";
        audio.infoUrl = item.url;
        Audio199643.access$4800(audio);
        audio.showingInfoDialog = true;
        Audio199643.access$5200(audio);
        audio.showDialog(2);
    }
}
