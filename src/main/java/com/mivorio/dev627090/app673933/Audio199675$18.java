/*
 * Runnable that shows dialog 2 for one AudioItem without any looked-up details. It removes dialog
 * 3, refreshes the activity, and fills the trackInfo fields with the item's title and description
 * and empty artist, album, year and shoutcast values.
 */
package com.mivorio.dev627090.app673933;

final class Audio199675$18 implements Runnable {
    final Audio199675 activity;
    final AudioItem audioItem;
    
    Audio199675$18(final Audio199675 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.updateTrackInfo();
        this.activity.updateMenuItems();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.getPlayingPlaylistItem();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
