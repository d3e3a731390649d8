/*
 * Runnable that shows dialog 2 for an item without fetched details: dialog 3 is removed, only the
 * title and description come from the item, and the other track fields are cleared.
 */
package com.mivorio.dev627090.app673933;

final class Audio199655$18
    implements Runnable
{

    final Audio199655 audio;
    final AudioItem item;

    Audio199655$18(Audio199655 audio_199655, AudioItem audioitem)
    {
        audio = audio_199655;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio199655.access$5000(audio);
        // Unlike Audio199655$17, this calls access$5200 before the fields are filled.
        Audio199655.access$5200(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio199655.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
