/*
 * Listener bound to one Audio199655 and one AudioItem; it passes fetched Shoutcast info for that
 * item back to the outer object and keeps the text of some errors.
 */
package com.mivorio.dev627090.app673933;

final class Audio199655$16
    implements MetadataFetchTask.LoadListener
{

    final Audio199655 audio;
    final AudioItem item;

    Audio199655$16(Audio199655 audio_199655, AudioItem audioitem)
    {
        audio = audio_199655;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the error text in lastBadHtml; any other code is dropped.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
        return;
    }

    @Override
    public final void onExpanded(ShoutcastInfo shoutcastinfo)
    {
        Audio199655.access$3000(audio, item, shoutcastinfo);
    }
}
