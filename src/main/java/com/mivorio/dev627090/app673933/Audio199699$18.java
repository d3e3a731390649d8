package com.mivorio.dev627090.app673933;

final class Audio199699$18
    implements Runnable
{

    Audio199699$18(Audio199699 audio199699, AudioItem audioitem)
    {
        outer = audio199699;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Unlike the loaded case,
        // prepareTrackInfoDialog runs before the fields are set.
        outer.removeDialog(3);
        Audio199699.resetTrackInfo(outer);
        Audio199699.prepareTrackInfoDialog(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackExtraInfo = "";
        outer.trackDescription = item.description;
        Audio199699.applyTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio199699 outer;
    private final AudioItem item;
}
