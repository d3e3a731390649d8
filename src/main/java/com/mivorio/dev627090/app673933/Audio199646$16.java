/*
 * Sends the result of a metadata fetch for one AudioItem back to its Audio199646 instance. A
 * loaded ShoutcastInfo goes with the item to trackInfoOnResultShoutcastInfoOnlyHandler, and some
 * errors are stored on the instance.
 */
package com.mivorio.dev627090.app673933;

final class Audio199646$16 implements MetadataFetchTask.LoadListener {
    final Audio199646 audio;
    final AudioItem item;

    Audio199646$16(Audio199646 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio199646.trackInfoOnResultShoutcastInfoOnlyHandler(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in metadataError. Any other code is dropped and
        // leaves the earlier value in place.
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
