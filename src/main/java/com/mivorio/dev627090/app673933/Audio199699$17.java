package com.mivorio.dev627090.app673933;

final class Audio199699$17
    implements TrackInfoListener
{

    Audio199699$17(Audio199699 audio199699, AudioItem audioitem)
    {
        outer = audio199699;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Removes dialog 3 before showing dialog 2. Title and description always come from the
        // item; a null trackinfo leaves artist, album and year blank.
        outer.removeDialog(3);
        Audio199699.resetTrackInfo(outer);
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackExtraInfo = "";
        outer.trackDescription = item.description;
        // Text fields must all be set before applying them.
        Audio199699.applyTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio199699.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    private final Audio199699 outer;
    private final AudioItem item;
}
