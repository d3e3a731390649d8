/*
 * Runnable that resets an Audio199647's track info to one AudioItem's own title and description,
 * blanks the other fields, clears the pending lookup and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199647_ItemInfoRunnable implements Runnable {
    final Audio199647 audio;
    final AudioItem item;

    Audio199647_ItemInfoRunnable(Audio199647 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset starts at 0 for the newly set item.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
