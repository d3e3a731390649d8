/*
 * Listens for the outcome of a metadata fetch for one item. Shoutcast info is passed on together
 * with that item, and for error codes -3 and -1 the response is stored in audio.lastBadHtml.
 */
package com.mivorio.dev627090.app673933;

final class Audio199705$16 implements MetadataFetchTask.LoadListener {

    final Audio199705 audio;
    final AudioItem item;

    Audio199705$16(Audio199705 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio199705.access$3000(audio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Any other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
