/*
 * Runnable tied to one audio item that removes dialog 3 and fills the activity's info fields with
 * only the item's title and URL, blanking the rest, then marks the info dialog as showing and
 * shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

/**
 * Shows the track information dialog for an item without any extra track details.
 */
final class Audio199643$18 implements Runnable {
    private final AudioItem item;
    final /* synthetic */ Audio199643 audio;

    Audio199643$18(Audio199643 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio199643.access$5000(audio);
        Audio199643.access$5200(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoDescription = "";
        audio.infoUrl = item.url;
        Audio199643.access$4800(audio);
        audio.showingInfoDialog = true;
        audio.showDialog(2);
    }
}
