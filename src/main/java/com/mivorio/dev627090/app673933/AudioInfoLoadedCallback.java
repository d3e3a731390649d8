/*
 * Listener for one item's track info: it removes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, takes the title and description from the item, and takes artist, album and
 * year from the result. It then resets the scroll position to the top and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class AudioInfoLoadedCallback implements TrackInfoListener {

    final Audio199677 owner;
    final AudioItem item;

    AudioInfoLoadedCallback(final Audio199677 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so dialog 2 still opens
        // with the item's own title and description.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
