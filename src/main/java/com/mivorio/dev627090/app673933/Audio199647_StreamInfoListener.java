/*
 * Metadata callback bound to one AudioItem of an Audio199647. A successful load goes to
 * showTrackInfo with that item, and an error may record its message.
 */
package com.mivorio.dev627090.app673933;

final class Audio199647_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio199647 audio;
    final AudioItem item;

    Audio199647_StreamInfoListener(Audio199647 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction is passed, so the info shown matches the item that was
        // asked for.
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in metadataError; any other error code leaves it
        // unchanged.
        switch (code) {
            case -3:
            case -1:
                this.audio.metadataError = message;
                break;
            default:
                break;
        }
    }
}
