/*
 * Shows track info for one item with no lookup data. It closes dialog 3, clears the loading state,
 * takes the title and description from the item, sets artist, album, year and Shoutcast text to
 * empty strings, refreshes and notifies, then opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199695$18 implements Runnable {
    final Audio199695 owner;
    final AudioItem item;

    Audio199695$18(Audio199695 activity, AudioItem audioitem) {
        this.owner = activity;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearLoadingState();
        this.owner.trackInfoTitle = this.item.title;
        Audio199695 activity = this.owner;
        String str = "";
        this.owner.trackInfoArtist = str;
        activity.trackInfoAlbum = str;
        this.owner.trackInfoYear = str;
        this.owner.trackInfoShoutcast = str;
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.notifyTrackInfoChanged();
        this.owner.showDialog(2);
    }
}
