/*
 * Fallback Runnable that replaces dialog 3 with dialog 2 showing only the item's title and
 * description, with every other track-info field blank.
 */
package com.mivorio.dev627090.app673933;

final class Audio199703$18 implements Runnable {
    final Audio199703 activity;
    final AudioItem item;

    Audio199703$18(Audio199703 audio199703, AudioItem audioItem) {
        activity = audio199703;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio199703.clearTrackInfoDialog(activity);
        Audio199703.prepareTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are assigned first because this call reads them.
        Audio199703.fillTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
