/*
 * Runnable that removes dialog 3, replaces the scheduled site task with the hide task, and fills
 * the track info fields from the AudioItem alone, blanking artist, album, year and Shoutcast. It
 * then calls readOgg, marks track info as showing, and opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class AudioInfoFallbackTask implements Runnable {

    final Audio199677 owner;
    final AudioItem item;

    AudioInfoFallbackTask(final Audio199677 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.removeScheduledSiteTask();
        owner.scheduleHideTask();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.readOgg();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
