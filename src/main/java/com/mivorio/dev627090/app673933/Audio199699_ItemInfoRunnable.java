/*
 * Fills the activity's track-info fields from one AudioItem alone, with artist, album, year and
 * extra info left blank, and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199699_ItemInfoRunnable
    implements Runnable
{

    Audio199699_ItemInfoRunnable(Audio199699 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Unlike the loaded case,
        // the pending item is cleared before the fields are set.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackExtraInfo = "";
        outer.trackDescription = item.description;
        // Resets the saved scroll offset of the info text along with the new fields.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio199699 outer;
    private final AudioItem item;
}
