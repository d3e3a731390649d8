/*
 * Shows the same track info dialog without fetched data. Only the item's title and description are
 * set, and the artist, album, year and shoutcast fields are cleared to empty strings.
 */
package com.mivorio.dev627090.app673933;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio199691$18 implements Runnable {
    final Audio199691 activity;
    final AudioItem item;

    Audio199691$18(Audio199691 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio199691.access$5000(activity);
        Audio199691.access$5200(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio199691.access$4800(activity);
        // The flag is set before showDialog(2), the same order as the path that shows fetched
        // info.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
