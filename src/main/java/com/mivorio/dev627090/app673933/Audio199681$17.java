/*
 * Handles a finished track-info request. It closes dialog 3 and releases the request, fills the
 * activity's info fields from the track info and the captured item, then marks the info dialog
 * pending and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199681$17 implements TrackInfoListener {
    final Audio199681 activity;
    final AudioItem item;

    Audio199681$17(Audio199681 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio199681.releaseTrackInfoRequest(this.activity);
        this.activity.infoItemName = this.item.name;
        if (trackInfo != null) {
            this.activity.infoTrackTitle = trackInfo.title;
            this.activity.infoTrackSubtitle = trackInfo.subtitle;
            this.activity.infoTrackDetails = trackInfo.details;
        } else {
            // A null result blanks the track fields, so values left from an earlier item are not
            // shown.
            this.activity.infoTrackTitle = "";
            this.activity.infoTrackSubtitle = "";
            this.activity.infoTrackDetails = "";
        }
        this.activity.infoExtra = "";
        this.activity.infoItemDescription = this.item.description;
        Audio199681.refreshInfoDialog(this.activity);
        this.activity.infoDialogPending = true;
        Audio199681.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
