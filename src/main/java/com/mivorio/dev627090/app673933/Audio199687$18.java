/*
 * Shows the info dialog for one item without track details: it removes dialog 3, runs the same
 * helpers as the track-info listener, fills only the title and description, blanks the other
 * fields and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199687$18 implements Runnable {
    final Audio199687 audio;
    final AudioItem item;

    Audio199687$18(Audio199687 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio199687.access$5000(audio);

        Audio199687.access$5200(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoYear = "";
        audio.infoDescription = item.description;

        Audio199687.access$4800(audio);

        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
