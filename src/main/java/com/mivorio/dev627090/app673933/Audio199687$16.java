/*
 * Listener for one item's metadata fetch: loaded Shoutcast info is handed to
 * Audio199687.access$3000 with that item, and status text is kept in metadataMessage only for
 * codes -3 and -1.
 */
package com.mivorio.dev627090.app673933;

final class Audio199687$16 implements MetadataFetchTask.LoadListener {
    final Audio199687 audio;
    final AudioItem item;

    Audio199687$16(Audio199687 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onMetadataLoaded(ShoutcastInfo shoutcastInfo) {
        Audio199687.access$3000(audio, item, shoutcastInfo);
    }

    @Override
    public final void onStatus(String s, int code) {
        switch(code) {
            case -3:
            case -1:
                audio.metadataMessage = s;
                break;
            default:
                break;
        }
    }
}
