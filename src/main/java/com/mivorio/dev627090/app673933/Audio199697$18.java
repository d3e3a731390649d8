/*
 * Shows the player for an AudioItem when there is no track info: removes dialog 3, blanks title,
 * artist, album and extra info, takes the file and description from the item, and opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199697$18 implements Runnable {
    final Audio199697 audio;
    final AudioItem audioItem;

    Audio199697$18(final Audio199697 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio199697.access$5000(audio);
        // Unlike Audio199697$17, access$5200 runs here before the fields are set rather than after
        // access$4800.
        Audio199697.access$5200(audio);
        // No track info available, so only the item's own details are shown in the player:
        audio.currentFile = audioItem.file;
        audio.currentTitle = "";
        audio.currentArtist = "";
        audio.currentAlbum = "";
        audio.currentExtraInfo = "";
        audio.currentDescription = audioItem.description;
        Audio199697.access$4800(audio);

        audio.playerDialogShown = true;

        audio.showDialog(2);
    }

}
