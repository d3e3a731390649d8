/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description. It closes
 * dialog 3, unregisters the metadata tasks, clears the artist, album, year and Shoutcast fields,
 * and sets showingTrackInfo.
 */
package com.mivorio.dev627090.app673933;

final class Audio199646$18 implements Runnable {
    final Audio199646 audio;
    final AudioItem item;

    Audio199646$18(Audio199646 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio199646.unRegisterMetadataTasks(this.audio);
        // Here shoutcastHandler runs before the trackInfo fields are filled and while
        // showingTrackInfo is still unset, unlike in Audio199646$17.
        Audio199646.shoutcastHandler(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio199646.getTrackInformationBytesCollected(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
