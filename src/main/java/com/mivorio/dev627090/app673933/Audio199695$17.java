/*
 * When track info for one item arrives, closes dialog 3 and clears the owner's loading state,
 * fills the owner's track-info fields from the item and the result, refreshes them, marks the info
 * as showing, notifies, and opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199695$17 implements TrackInfoListener {
    final Audio199695 owner;
    final AudioItem item;

    Audio199695$17(Audio199695 activity, AudioItem audioitem) {
        this.owner = activity;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.owner.removeDialog(3);
        this.owner.clearLoadingState();
        this.owner.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.owner.trackInfoArtist = trackinfo.artist;
            this.owner.trackInfoAlbum = trackinfo.album;
            this.owner.trackInfoYear = trackinfo.year;
        } else {
            // A null result sets artist, album and year to empty strings, so no values from an
            // earlier item remain.
            Audio199695 activity = this.owner;
            String str = "";
            this.owner.trackInfoArtist = str;
            activity.trackInfoAlbum = str;
            this.owner.trackInfoYear = str;
        }
        // Cleared for either result, so Shoutcast text from an earlier display is not shown
        // alongside this item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.notifyTrackInfoChanged();
        this.owner.showDialog(2);
    }
}
