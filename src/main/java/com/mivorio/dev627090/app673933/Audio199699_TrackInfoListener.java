/*
 * Turns the result of a track-info lookup for one item into the activity's displayed details. It
 * clears the pending task, copies title and description from the item and artist, album and year
 * from the result, resets the scroll and then opens dialog 2.
 */
package com.mivorio.dev627090.app673933;

final class Audio199699_TrackInfoListener
    implements TrackInfoListener
{

    Audio199699_TrackInfoListener(Audio199699 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes dialog 3 before showing dialog 2. Title and description always come from the
        // item; a null trackinfo leaves artist, album and year blank.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            // Values are copied as they are, so a null artist, album or year in the result passes
            // through unchanged.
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
        // Text fields must all be set before the dialog shows them.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }

    private final Audio199699 outer;
    private final AudioItem item;
}
