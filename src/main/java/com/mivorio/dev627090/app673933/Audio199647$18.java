package com.mivorio.dev627090.app673933;

final class Audio199647$18 implements Runnable {
    final Audio199647 audio;
    final AudioItem item;

    Audio199647$18(Audio199647 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio199647.unRegisterMetadataTasks(this.audio);
        Audio199647.shoutcastHandler(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio199647.getTrackInformationBytesCollected(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
