/*
 * Turns the result of a track info lookup for one AudioItem into an Audio199652's display fields.
 * Title and description come from the item, and artist, album and year come from the result when
 * present. The Shoutcast text is blank and the scroll is at 0. trackInfoItem is cleared before
 * dialog 2 opens.
 */
package com.mivorio.dev627090.app673933;

/**
 * Track info callback for one item. It replaces dialog 3 with dialog 2, which shows the details.
 */
final class Audio199652_TrackInfoListener implements TrackInfoListener {
    final Audio199652 outer;
    final AudioItem item;

    Audio199652_TrackInfoListener(Audio199652 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and updates are stopped before the fields change, so no further
        // update overwrites them.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves all three tag fields as empty strings, never null.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Title and description always come from the item, not from the loaded track info.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
    }
}
