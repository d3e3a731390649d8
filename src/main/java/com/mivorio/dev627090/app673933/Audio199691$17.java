/*
 * Fills the activity's track info fields from a fetched TrackInfo, then shows dialog 2 after
 * removing dialog 3. The title and description always come from the item, not from the fetched
 * info.
 */
package com.mivorio.dev627090.app673933;

/**
 * Shows the track info dialog once artist, album and year of a track have been fetched.
 */
final class Audio199691$17 implements TrackInfoListener {
    final Audio199691 activity;
    final AudioItem item;

    Audio199691$17(Audio199691 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio199691.access$5000(activity);
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared each time, so a value left from an earlier display is not
        // shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio199691.access$4800(activity);
        activity.showingTrackInfo = true;
        Audio199691.access$5200(activity);
        activity.showDialog(2);
    }
}
