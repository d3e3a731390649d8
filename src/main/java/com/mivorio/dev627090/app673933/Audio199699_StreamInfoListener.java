/*
 * Handles the result of a MetadataFetchTask for one item. A loaded ShoutcastInfo goes, together
 * with the item, to the activity's showTrackInfo. An error only records the html on the activity
 * for the codes listed in the switch.
 */
package com.mivorio.dev627090.app673933;

final class Audio199699_StreamInfoListener implements MetadataFetchTask.LoadListener
{
    Audio199699_StreamInfoListener(Audio199699 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the returned html; other errors are ignored.
        switch (errorCode)
        {
        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    private final Audio199699 outer;
    private final AudioItem item;
}
