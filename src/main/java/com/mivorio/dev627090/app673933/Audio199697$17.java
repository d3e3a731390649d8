/*
 * When track info arrives, removes dialog 3, fills the player's current fields from the AudioItem
 * and the TrackInfo, runs the activity's update steps and shows dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199697$17 implements TrackInfoListener {
    final Audio199697 audio;
    final AudioItem audioItem;

    Audio199697$17(final Audio199697 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }


    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
            audio.removeDialog(3);
            Audio199697.access$5000(audio);
            // Set the variables which determine what is shown in the player:
            audio.currentFile = audioItem.file;
            // A null trackInfo gives empty strings rather than nulls for title, artist and album.
            if(trackInfo != null) {
                audio.currentTitle = trackInfo.title;
                audio.currentArtist = trackInfo.artist;
                audio.currentAlbum = trackInfo.album;
            }
            else {
                audio.currentTitle = "";
                audio.currentArtist = "";
                audio.currentAlbum = "";
            }
            // Extra info is always cleared, and the description comes from the item rather than
            // from the track info.
            audio.currentExtraInfo = "";
            audio.currentDescription = audioItem.description;

            Audio199697.access$4800(audio);

            // Set before showDialog(2) is called, after every current field has been filled in.
            audio.playerDialogShown = true;

            Audio199697.access$5200(audio);
            audio.showDialog(2);
    }
}
