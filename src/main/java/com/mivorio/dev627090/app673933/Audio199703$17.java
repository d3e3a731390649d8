/*
 * Track-info callback that removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. The title and description always come from the item, while artist, album and year come
 * from the result, or are blank when it is null.
 */
package com.mivorio.dev627090.app673933;

final class Audio199703$17 implements TrackInfoListener {
    final Audio199703 activity;
    final AudioItem item;

    Audio199703$17(Audio199703 audio199703, AudioItem audioItem) {
        activity = audio199703;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio199703.clearTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields must be set before this call, because it copies them into the dialog.
        Audio199703.fillTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio199703.prepareTrackInfoView(activity);
        activity.showDialog(2);
    }
}
