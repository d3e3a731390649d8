/*
 * Track info callback bound to one AudioItem of an Audio199647. When the lookup finishes it copies
 * the item's title and description, plus any artist, album and year from the result, into the
 * outer object's fields. It then clears the pending lookup and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199647_TrackInfoListener implements TrackInfoListener {
    final Audio199647 audio;
    final AudioItem item;

    Audio199647_TrackInfoListener(Audio199647 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and metadata tasks are unregistered before any track field is
        // written.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result counts as no tag data: the three tag fields become empty strings rather
        // than null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Dialog 2 is shown only after every track field and showingTrackInfo are set.
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
