/*
 * Fills the track info fields of an Audio199655 from a TrackInfo result for one item, then shows
 * dialog 2 in place of dialog 3.
 */
package com.mivorio.dev627090.app673933;

final class Audio199655$17
    implements TrackInfoListener
{

    final Audio199655 audio;
    final AudioItem item;

    Audio199655$17(Audio199655 audio_199655, AudioItem audioitem)
    {
        audio = audio_199655;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio199655.access$5000(audio);
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, while the
        // title and description come from the item in both cases.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio199655.access$4800(audio);
        audio.showingTrackInfo = true;
        Audio199655.access$5200(audio);
        audio.showDialog(2);
    }
}
