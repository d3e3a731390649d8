/*
 * Runnable that resets an Audio199652's track info to one AudioItem's own title and description
 * and opens dialog 2. It clears trackInfoTask and trackInfoItem so no lookup stays recorded.
 */
package com.mivorio.dev627090.app673933;

/**
 * Shows the item's own title and description with the other fields blank. It is the same result as
 * a load with no track info.
 */
final class Audio199652_ItemInfoRunnable implements Runnable {
    final Audio199652 outer;
    final AudioItem item;

    Audio199652_ItemInfoRunnable(Audio199652 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress indicator is hidden before the fields change, unlike the loaded path.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for the newly set fields.
        this.outer.trackInfoScrollY = 0;
        // showingTrackInfo is raised before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
