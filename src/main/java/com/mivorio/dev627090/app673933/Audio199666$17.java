/*
 * Receives the track info looked up for one AudioItem, fills the trackInfo fields of Audio199666
 * from it, then replaces dialog 3 with dialog 2. A null result still shows the dialog, with a
 * blank artist, album and year, while the title and description always come from the item.
 */
package com.mivorio.dev627090.app673933;

final class Audio199666$17 implements TrackInfoListener
{
    final Audio199666 outer;
    final AudioItem item;
    
    Audio199666$17(Audio199666 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio199666.access$5000(outer);
        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = this.item.description;
        Audio199666.access$4800(outer);
        // trackInfoLoaded is set after the fields are filled and before dialog 2 is shown.
        outer.trackInfoLoaded = true;
        Audio199666.access$5200(outer);
        outer.showDialog(2);
    }
}
