/*
 * Load listener for one audio item: loaded Shoutcast metadata goes to the owning Audio199695's
 * showTrackInfo along with the item.
 */
package com.mivorio.dev627090.app673933;

final class Audio199695$16 implements MetadataFetchTask.LoadListener {
    final Audio199695 owner;
    final AudioItem item;

    Audio199695$16(Audio199695 activity, AudioItem audioitem) {
        this.owner = activity;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastInfo shoutcastinfo) {
        this.owner.showTrackInfo(this.item, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String s, int i) {
        switch (i) {
            // Only codes -3 and -1 keep the error text in the owner's lastBadHtml; other codes are
            // ignored.
            case -3:
            case -1:
                this.owner.lastBadHtml = s;
                return;
            default:
                return;
        }
    }
}
