/*
 * Track info callback for one AudioItem that removes dialog 3, fills the activity's trackInfo
 * fields and then shows dialog 2. Title and description come from the item, and artist, album and
 * year come from the TrackInfo. The shoutcast field is cleared.
 */
package com.mivorio.dev627090.app673933;

final class Audio199675$17 implements TrackInfoListener {
    final Audio199675 activity;
    final AudioItem audioItem;
    
    Audio199675$17(final Audio199675 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.updateTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still opens dialog 2, with empty artist, album and year and only the
        // item's own title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.getPlayingPlaylistItem();
        this.activity.showingTrackInfo = true;
        this.activity.updateMenuItems();
        this.activity.showDialog(2);
    }
}
