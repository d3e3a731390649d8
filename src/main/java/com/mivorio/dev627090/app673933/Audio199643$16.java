/*
 * Listener bound to one audio item: a successful load is passed with that item back to the
 * activity, while error codes -1 and -3 store the message in the activity's shoutcastError field
 * and all other codes are ignored.
 */
package com.mivorio.dev627090.app673933;

/**
 * Receives the result of loading ShoutCast information for an audio item.
 */
final class Audio199643$16 implements ShoutcastInfoLoader.LoadListener {
    private final AudioItem item;
    final /* synthetic */ Audio199643 audio;

    Audio199643$16(Audio199643 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio199643.access$3000(audio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int error) {
        switch (error) {
            case -3:
            case -1:
                audio.shoutcastError = message;
                break;
        }
    }
}
